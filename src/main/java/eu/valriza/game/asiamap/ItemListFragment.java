/*
 * Shows the country records from the data context in a ListView, narrowed by an upper-cased name
 * search, a category radio group and a kind radio group, and ordered by name with a locale
 * collator. loadItems fills allItems once and attaches display labels plus city and capital names.
 * filterAndSortItems rebuilds filteredItems from allItems, and refreshAdapter wraps that list in a
 * fresh ItemAdapter and updates the count and sort labels. setupListeners, run from initViews,
 * needs the views from bindViews and restores the saved query, sort order and radio indexes before
 * the first pass. Row taps, context menu picks and the add button are passed on through
 * notifyAction codes 20 to 23.
 */
package eu.valriza.game.asiamap;

import adapter.ItemAdapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import settings.AppPreferences;
import model.City;
import model.Country;
import util.BitmapLoader;
import util.ImageUtils;
import util.LabelFormatter;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ItemListFragment extends BaseFragment {

    /**
     * When true, setupListeners calls reloadData before restoring preferences.
     */
    boolean            reloadPending      = false;
    private TextView   titleText       = null;
    private ListView   itemList        = null;
    private EditText   searchBox       = null;
    private ImageButton clearButton    = null;
    private TextView   countText       = null;
    private LinearLayout filterPanel   = null;
    private Button     sortButton      = null;
    private Button     resetButton     = null;
    private Button     filterToggleButton = null;

    /**
     * Held upper-cased with the default locale, because filterAndSortItems compares it against
     * upper-cased names; an empty string means no name filter.
     */
    private String     searchQuery        = "";
    /**
     * First visible row to restore after a refresh; refreshAdapter uses it only when it is above
     * 0, and the sort button sets it to -1 so a re-sort starts at the top.
     */
    private int        savedScrollPosition = -1;
    /**
     * Read from and written back to preferences unchanged; nothing else in this class reads them.
     */
    private int        savedListIndex     = -1;
    private int        savedSortIndex     = -1;
    /**
     * Child indexes within the two radio groups; 0 means no category filter and no kind filter.
     */
    private int        typeRadioIndex     = 0;
    private int        regionRadioIndex   = 0;
    /**
     * "03" is the only mode under which a name match can keep an item in filterAndSortItems.
     */
    private String     searchMode         = "03";
    /**
     * "01" sorts names descending and "02" ascending; ItemComparator leaves any other value
     * unsorted.
     */
    private String     sortOrder          = "01";

    /**
     * The adapter holds this same list, so it is cleared and refilled in place rather than
     * replaced.
     */
    private ArrayList  filteredItems  = new ArrayList();
    /**
     * Loaded once in loadItems and never reloaded while non-null.
     */
    private List       allItems       = null;
    private ItemAdapter itemAdapter    = null;

    private FloatingActionButton addButton        = null;
    private RadioGroup         typeRadioGroup     = null;
    private RadioButton        typeRadioButton    = null;
    private RadioGroup         regionRadioGroup   = null;
    private RadioButton        regionRadioButton  = null;

    /**
     * Its callback returns true, so every message sent to this handler is consumed with no action.
     */
    Handler messageHandler = new Handler(new MessageCallback());

    public ItemListFragment() {
        super();
    }

    class MessageCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message message) {
            return true;
        }

    }

    /**
     * Registers the fragment with the base class under AppConstants.ITEM_FRAGMENT and the owner's
     * handler.
     */
    public ItemListFragment(Context context, Handler handler) {
        super(context, AppConstants.ITEM_FRAGMENT, handler);
    }

    /**
     * Returns null instead of throwing when the index is out of range or the entry is not a
     * Country, so callers check for null before reporting an action.
     */
    private Country getItem(int index) {
        Country item = null;

        try {
            item = (Country)this.filteredItems.get(index);
        } catch (Exception ex) {
        }

        return item;
    }

    /**
     * Builds a new adapter over filteredItems on every refresh and reattaches the scroll and click
     * listeners to it. The count label and sort label are refreshed here, so every filter or sort
     * path ends with this call.
     */
    private void refreshAdapter() {

        try {
            this.itemAdapter = new ItemAdapter(context.getApplicationContext(), context, AppConstants.ITEM_ROW_LAYOUT, this.filteredItems);
            this.itemList.setAdapter(this.itemAdapter);
            this.setupListView(this.itemList);
            this.countText.setText("" + ImageUtils.formatCount(this.filteredItems.size()));

            // Restores the saved scroll row only when the list has entries and the saved row is
            // above 0; -1 from the sort button or 0 leaves the list at the top.
            if (this.filteredItems.size() > 0) {
                if (this.savedScrollPosition > 0) 
                    this.itemList.setSelection(this.savedScrollPosition);
            }

            this.updateSortLabel();
        } catch (Exception ex) {
        }

    }

    private void onItemPicked(AdapterView parent, View item, int position, long id) {

        try {
            this.notifyAction(20, this.getItem(position));
        } catch (Exception ex) {
        }

    }

    /**
     * The label is the plain item label, with the descending suffix for "01" or the ascending
     * suffix for "02"; any other order leaves the plain label. The current order is also written
     * to settings.
     */
    private void updateSortLabel() {
        this.sortButton.setText(this.getResources().getString(StringIds.ITEM_LABEL));
        if (this.sortOrder.equals("01"))
            this.sortButton.setText(this.getResources().getString(StringIds.ITEM_LABEL)+this.getResources().getString(StringIds.SORT_DESCENDING));
        if (this.sortOrder.equals("02"))
            this.sortButton.setText(this.getResources().getString(StringIds.ITEM_LABEL)+this.getResources().getString(StringIds.SORT_ASCENDING));
        this.settings.putString(AppPreferences.KEY_SORT_ORDER, this.sortOrder);
    }

    /**
     * Stores the checked button's index among all children of the group, so the child order in the
     * layout decides which category filterAndSortItems applies. With nothing checked the lookup
     * finds no view and the index becomes -1, which the type switch treats like index 0.
     */
    private void saveTypeSelection() {
        int id = this.typeRadioGroup.getCheckedRadioButtonId();
        View radioButton = this.typeRadioGroup.findViewById(id);
        this.typeRadioIndex = this.typeRadioGroup.indexOfChild(radioButton);
    }

    /**
     * Same lookup as the type group; an index of -1 here falls to the default case of the region
     * switch, which filters for kind 0.
     */
    private void saveRegionSelection() {
        int id = this.regionRadioGroup.getCheckedRadioButtonId();
        View radioButton = this.regionRadioGroup.findViewById(id);
        this.regionRadioIndex = this.regionRadioGroup.indexOfChild(radioButton);
    }

    /**
     * bindViews calls this once, so the panel starts in the opposite state to its layout
     * visibility.
     */
    private void toggleFilterVisibility() {

        if (this.filterPanel.getVisibility() != android.view.View.VISIBLE)
            this.filterPanel.setVisibility(android.view.View.VISIBLE);
        else
            this.filterPanel.setVisibility(android.view.View.GONE);

    }

    /**
     * Counts active filters (a non-empty query, a type index other than 0, a region index other
     * than 0) and shows the count in brackets after an arrow for the panel state. For example, a
     * query "IN" with region index 2 gives a count of 2.
     */
    private void updateFilterButtonText() {
        int counter = 0;
        String counterStr = "";

        if (!this.searchQuery.equals(""))
            counter++;
        if (this.typeRadioIndex != 0)
            counter++;
        if (this.regionRadioIndex != 0)
            counter++;

        counterStr = "("+ImageUtils.formatBadge(counter)+")";

        // While the panel is hidden the ascending-sort suffix is used as the arrow, and while it
        // is shown the descending one.
        if (this.filterPanel.getVisibility() != android.view.View.VISIBLE) {
            this.filterToggleButton.setText(this.getResources().getString(StringIds.FILTER_LABEL)+this.getResources().getString(StringIds.SORT_ASCENDING)+counterStr);
        } else {
            this.filterToggleButton.setText(this.getResources().getString(StringIds.FILTER_LABEL)+this.getResources().getString(StringIds.SORT_DESCENDING)+counterStr);
        }
    }

    /**
     * Rebuilds filteredItems from allItems by applying the name, category and kind filters in
     * turn, then sorts the result with the current sort order.
     */
    private void filterAndSortItems() {
        Country item = null;
        int checkType = 0;
        int checkKindCode = 0;
        boolean isAdded = false;

        try {
            this.filteredItems.clear();

            Locale locale = Locale.getDefault();

            // category flag of the selected type, 0 means any type
            switch (this.typeRadioIndex) {
            // Index 0 disables the category filter; indexes 1 to 6 map to 1, 2, 4, 8, 16 and 32.
            // An item passes only when getCategory equals that value exactly, so index 3 keeps
            // only items whose category is 4.
            case 0:
                checkType = 0;
                break;
            case 1:
                checkType = 1;
                break;
            case 2:
                checkType = 2;
                break;
            case 3:
                checkType = 4;
                break;
            case 4:
                checkType = 8;
                break;
            case 5:
                checkType = 16;
                break;
            case 6:
                checkType = 32;
                break;
            default:
                break;
            }

            // kind of the selected region, 0x9 means any kind
            switch (this.regionRadioIndex) {
            // 0x9 disables the kind check; index 1 keeps kind 0 and index 2 keeps kind 1, and any
            // unlisted index keeps kind 0.
            default:
                checkKindCode = 0x0;
                break;
            case 0:
                checkKindCode = 0x9;
                break;
            case 1:
                checkKindCode = 0x0;
                break;
            case 2:
                checkKindCode = 0x1;
                break;
            }

            for (int i = 0; i < this.allItems.size(); i++) {
                try {
                    item = (Country)this.allItems.get(i);
                    isAdded = true;

                    // With a non-empty query, an item stays only if the mode is "03" and its
                    // upper-cased name contains the query; for example "IND" keeps both "India"
                    // and "Indonesia". With a non-empty query under any other mode every item is
                    // dropped.
                    if ((!this.searchQuery.equals("")) && (
                    (this.searchMode.equals("03") && item.getName().toUpperCase(locale).contains(this.searchQuery))
                    ) != true) 
                        isAdded = false;

                    // The category and kind checks run only on items still kept, so the first
                    // failing check decides.
                    if (isAdded && (checkType != 0)) {
                        if (item.getCategory() == checkType) {
                            isAdded = true;
                        } else {
                            isAdded = false;
                        }
                    }

                    if (isAdded && (checkKindCode != 0x9)) {
                        if (item.getKind() == checkKindCode) {
                            isAdded = true;
                        } else {
                            isAdded = false;
                        }
                    }

                    if (isAdded) 
                        this.filteredItems.add(item);
                } catch (Exception ex) {
                }
            }
            // If anything above throws, the outer catch leaves filteredItems with whatever was
            // added so far, unsorted.
            Collections.sort(this.filteredItems, new ItemComparator(locale, this.sortOrder));
        } catch (Exception ex) {
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Empty strings are the fallbacks for the query, mode and sort order.
     */
    protected void loadPreferences() {
        AppPreferences config = new AppPreferences(context.getApplicationContext());
        this.searchQuery = config.getString(AppPreferences.KEY_SEARCH_QUERY, "");
        this.searchMode = config.getString(AppPreferences.KEY_SEARCH_MODE, "");
        this.savedScrollPosition = config.getInt(AppPreferences.KEY_SCROLL_POSITION);
        this.savedListIndex = config.getInt(AppPreferences.KEY_LIST_INDEX);
        this.savedSortIndex = config.getInt(AppPreferences.KEY_SORT_INDEX);
        this.sortOrder = config.getString(AppPreferences.KEY_SORT_ORDER, "");
        this.typeRadioIndex = config.getInt(AppPreferences.KEY_TYPE_INDEX);
        // Negative stored indexes are clamped to 0 because setupListeners uses them as child
        // positions to check a radio button.
        if (this.typeRadioIndex < 0) this.typeRadioIndex = 0;
        this.regionRadioIndex = config.getInt(AppPreferences.KEY_REGION_INDEX);
        if (this.regionRadioIndex < 0) this.regionRadioIndex = 0;
    }

    public void reloadData() {
    }

    /**
     * Wires scrolling and taps for the list; refreshAdapter calls it after each new adapter is
     * set.
     */
    public void setupListView(ListView listView) {

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                try {
                    ItemAdapter adapter = (ItemAdapter)listView.getAdapter();

                    // While scrolling, the add button is hidden and the adapter is told to hold
                    // off. When the list settles, the button returns and the visible rows are
                    // checked for missing images.
                    if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        if (addButton.isShown())
                            addButton.hide();
                        adapter.isScrolling = true;
                    } else {
                        addButton.show();
                        adapter.isScrolling = false;
                        int firstIndex = 0;
                        int lastIndex = view.getChildCount();

                        View currentView = null;
                        ImageView imageView = null;
                        ItemAdapter.ViewHolder viewHolder = null;
                        Country item = null;

                        // i is the child's index among the visible rows, not its position in
                        // filteredItems, and it is what gets passed to loadImage.
                        for (int i = firstIndex; i < lastIndex; i++) {
                            currentView = view.getChildAt(i);
                            viewHolder = (ItemAdapter.ViewHolder)currentView.getTag();

                            if (viewHolder != null)
                                imageView = viewHolder.imageView;

                            item = viewHolder.country;

                            // A load is requested when the row's country has no thumbnail or no
                            // flag image, so rows with both stay as they are.
                            if (item != null)
                                if ((item.getThumbnail() == null) || (viewHolder.country.getFlagImage()==null)) 
                                    adapter.loadImage(i, imageView, viewHolder.country);
                        }

                        // Redraws all rows so images loaded while scrolling are shown.
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception ex) {
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View item, int position, long id) {
                try {
                    onItemPicked(parent, item, position, id);
                } catch (Exception ex) {
                }
            }
        });

    }

    /**
     * Menu ids come from onCreateContextMenu: 1 sends action 21, 2 sends 22, and 3 sends 20, the
     * same code a plain row tap sends. Unknown ids go to the base class; a missing item returns
     * false.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean selectedRes = false;

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            Country listItem = this.getItem(info.position);

            if (listItem == null)
                return selectedRes;

            switch (item.getItemId()) {
            case 1:
                this.notifyAction(21, listItem);
                selectedRes = true;
                break;
            case 2:
                this.notifyAction(22, listItem);
                selectedRes = true;
                break;
            case 3:
                this.notifyAction(20, listItem);
                selectedRes = true;
                break;
            default:
                selectedRes = super.onContextItemSelected(item);
                break;
            }
        } catch (Exception ex) {
        }

        return selectedRes;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Loads allItems on the first call only, then gives each item a formatted label, a city name
     * and a capital name. The setters come after all lookups, so an item whose lookup throws keeps
     * its earlier values and the loop moves on.
     */
    @Override
    protected void loadItems() {
        String code = "";
        String text = "";
        String cityName = "";
        String regionName = "";

        try {

            if (this.allItems == null) 
                this.allItems = BitmapLoader.loadAll(this.dataContext, 3);

            for (int i = 0; i < this.allItems.size(); i++) {

                try {
                    Country item = (Country)this.allItems.get(i);
                    text = LabelFormatter.formatCountry(this.context, item.getKind(), item.getRegionCode(), item.getCode(), item.getCountryCode());
                    City city = null;
                    City capital = null;

                    // An empty city code falls back to the country code plus "01", so country code
                    // "XX" looks up city "XX01".
                    if (!item.getCityCode().equals("")) {
                        city = BitmapLoader.findCity(this.dataContext, item.getCityCode());
                    } else {
                        // no city code: look up the country code followed by "01"
                        code = item.getCountryCode();
                        code += "01";
                        city = BitmapLoader.findCity(this.dataContext, code);
                    }

                    // A city that is not found gives the item's fallback name, and a capital that
                    // is not found gives its raw capital code.
                    if (city != null)
                        cityName = LabelFormatter.formatCity(city.getName(), city.getRegion());
                    else
                        cityName = item.getFallbackName();

                    capital = BitmapLoader.findCity(this.dataContext, item.getCapitalCode());

                    if (capital != null)
                        regionName = LabelFormatter.formatCity(capital.getName(), capital.getRegion());
                    else
                        regionName = item.getCapitalCode();

                    item.setLabel(text);
                    item.setCityName(cityName);
                    item.setRegionName(regionName);
                } catch (Exception ex) {
                    continue;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Context menu registration needs itemList, which bindViews has to set first.
     */
    @Override
    protected void initViews(View view, Bundle savedInstanceState) {

        try {
            this.setupListeners();
            this.registerForContextMenu(this.itemList);
        } catch (Exception ex) {
        }
    }

    /**
     * Each view is looked up by id; if a cast fails, the catch skips the remaining lookups and the
     * panel toggle.
     */
    @Override
    protected void bindViews(View container, Bundle savedInstanceState) {

        try {
            this.titleText = (TextView)container.findViewById(ViewIds.TITLE_TEXT);
            this.itemList = (ListView)container.findViewById(ViewIds.ITEM_LIST);
            this.searchBox = (EditText)container.findViewById(ViewIds.SEARCH_BOX);
            this.resetButton = (Button)container.findViewById(ViewIds.RESET_BUTTON);
            this.filterToggleButton = (Button)container.findViewById(ViewIds.FILTER_TOGGLE_BUTTON);
            this.clearButton = (ImageButton)container.findViewById(ViewIds.CLEAR_BUTTON);
            this.countText = (TextView)container.findViewById(ViewIds.COUNT_TEXT);
            this.sortButton = (Button)container.findViewById(ViewIds.SORT_BUTTON);
            this.filterPanel = (LinearLayout)container.findViewById(ViewIds.FILTER_PANEL); 
            this.addButton = (FloatingActionButton)container.findViewById(ViewIds.ADD_BUTTON);
            this.typeRadioGroup = (RadioGroup)container.findViewById(ViewIds.TYPE_RADIO_GROUP);
            this.typeRadioButton = (RadioButton)container.findViewById(ViewIds.TYPE_RADIO_BUTTON);
            this.regionRadioGroup = (RadioGroup)container.findViewById(ViewIds.REGION_RADIO_GROUP);
            this.regionRadioButton = (RadioButton)container.findViewById(ViewIds.REGION_RADIO_BUTTON);

            this.toggleFilterVisibility();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * The scroll position saved is the list's current first visible row rather than
     * savedScrollPosition. Both radio indexes are read again from the groups just before they are
     * stored.
     */
    @Override
    protected void savePreferences() {
        AppPreferences config = new AppPreferences(context.getApplicationContext());
        config.putString(AppPreferences.KEY_SEARCH_QUERY, this.searchQuery);
        config.putString(AppPreferences.KEY_SEARCH_MODE, this.searchMode);
        config.putInt(AppPreferences.KEY_SCROLL_POSITION, this.itemList.getFirstVisiblePosition()); 
        config.putInt(AppPreferences.KEY_LIST_INDEX, this.savedListIndex);
        config.putInt(AppPreferences.KEY_SORT_INDEX, this.savedSortIndex);
        config.putString(AppPreferences.KEY_SORT_ORDER, this.sortOrder);
        this.saveTypeSelection();
        this.saveRegionSelection();
        config.putInt(AppPreferences.KEY_TYPE_INDEX, this.typeRadioIndex);
        config.putInt(AppPreferences.KEY_REGION_INDEX, this.regionRadioIndex);
    }

    /**
     * Builds the long-press menu for the pressed row: id 1 always, id 2 only for items of kind 1,
     * and id 3 always. The header reads the item label followed by the item name in single quotes.
     */
    public void onCreateContextMenu(ContextMenu menu, View child, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, child, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
            String listSingleLabel = this.getResources().getString(StringIds.ITEM_LABEL);
            String itemName = "";
            String menuTitle = "";
            Country item = this.getItem(info.position);

            if (item == null)
                return;

            itemName = item.getName();

            menu.add(Menu.NONE, 1, Menu.NONE, this.getResources().getString(StringIds.MENU_SHOW));

            if (item.getKind() == 1)
                menu.add(Menu.NONE, 2, Menu.NONE, this.getResources().getString(StringIds.MENU_DETAILS));

            menu.add(Menu.NONE, 3, Menu.NONE, this.getResources().getString(StringIds.MENU_SHARE));

            menuTitle = listSingleLabel;
            menuTitle += " '";
            menuTitle += itemName;
            menuTitle += "'";

            menu.setHeaderTitle(menuTitle);
        } catch (Exception ex) {
        }

    }

    /**
     * Orders countries by name with a Collator for the given locale. The order string is fixed
     * when the comparator is built, so a new one is made on each sort.
     */
    public class ItemComparator implements Comparator {
        int     lastResult = 0;
        Locale  locale     = null;
        String  sortOrder  = null;

        public ItemComparator(Locale locale, String sortOrder) {
            this.locale    = locale;
            this.sortOrder = sortOrder;
        }

        /**
         * A fresh Collator is fetched for each comparison. For "01" the result is negated:
         * comparing "Japan" with "China" gives a positive value, negated to negative, so "Japan"
         * sorts first. Any other order returns 0 for every pair.
         */
        public int compareItems(Country country1, Country country2) {
            Collator stringComparator = Collator.getInstance(locale);
            int result = 0;

            if (this.sortOrder.equals("01")) {
                result = -stringComparator.compare(country1.getName(), country2.getName());
            }

            if (this.sortOrder.equals("02")) {
                result = stringComparator.compare(country1.getName(), country2.getName());
            }

            this.lastResult = result;

            return result;
        }

        @Override
        public int compare(Object object1, Object object2) {
            return this.compareItems((Country)object1, (Country)object2);
        }
    }

    /**
     * Restores preferences first because the search box, radio groups and the first filter pass
     * all read the restored fields. The search box text is set before its watcher is added, so
     * restoring the text does not trigger a filter pass.
     */
    protected void setupListeners() {

        try {
            if (this.reloadPending) 
                this.reloadData();

            this.loadPreferences();
            this.updateFilterButtonText();

            this.titleText.setText(this.getResources().getString(StringIds.APP_TITLE)+" "+this.getResources().getString(StringIds.SUBTITLE));
            this.searchBox.setText(this.searchQuery);

            this.searchBox.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable edit) {
                    try {
                        String searchQueryRaw = "";
                        Locale locale        = null;

                        // Each edit upper-cases the whole text with the default locale, forces
                        // name-search mode and refilters, so clearing the box through the clear
                        // button also restores the full list.
                        searchQueryRaw       = searchBox.getText().toString();
                        searchMode           = "03";
                        locale               = Locale.getDefault();
                        searchQuery          = searchQueryRaw.toUpperCase(locale);

                        filterAndSortItems();
                        refreshAdapter();
                        updateFilterButtonText();
                    } catch (Exception ex) {
                    }
                }
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }
            });

            this.resetButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Resetting only restores name-search mode and refilters; the query and radio
                    // selections stay as they are.
                    searchMode = "03";

                    filterAndSortItems();
                    refreshAdapter();
                    updateFilterButtonText();
                }
            });

            this.filterToggleButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    toggleFilterVisibility();
                    updateFilterButtonText();
                }
            });

            this.clearButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        searchBox.setText("");
                    } catch (Exception ex2) {
                    }
                }
            });

            this.sortButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Toggles between "01" and "02"; any other stored value becomes "01". The sort
                    // label is refreshed inside refreshAdapter.
                    savedScrollPosition = -1;

                    if (sortOrder.equals("01") || sortOrder.equals("02")) {
                        if (sortOrder.equals("01")) {
                            sortOrder = "02";
                        } else {
                            sortOrder = "01";
                        }
                    } else {
                        sortOrder = "01";
                    }

                    filterAndSortItems();
                    refreshAdapter();
                }
            });

            // Each saved radio is checked before the group's change listener is attached, so
            // restoring the selection does not run filter passes. An out-of-range saved index
            // makes getChildAt return null, and the catch then skips all later setup.
            this.regionRadioGroup.setOnCheckedChangeListener(null);

            RadioButton defaultRadioButton = (RadioButton)this.typeRadioGroup.getChildAt(this.typeRadioIndex);
            defaultRadioButton.setChecked(true);

            this.typeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged (RadioGroup group, int checkedId) {
                    // The index is saved first because updateFilterButtonText and
                    // filterAndSortItems both read it.
                    saveTypeSelection();
                    updateFilterButtonText();
                    filterAndSortItems();
                    refreshAdapter();
                }
            });

            this.regionRadioGroup.setOnCheckedChangeListener(null);

            defaultRadioButton = (RadioButton)this.regionRadioGroup.getChildAt(this.regionRadioIndex);
            defaultRadioButton.setChecked(true);

            this.regionRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged (RadioGroup group, int checkedId) {
                    saveRegionSelection();
                    updateFilterButtonText();
                    filterAndSortItems();
                    refreshAdapter();
                }
            });

            this.addButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Sends action 23 with no item attached.
                    notifyAction(23, null);
                }
            });

            // Initial filter and display pass using the restored query, sort order and radio
            // indexes.
            this.filterAndSortItems();
            this.refreshAdapter();
        } catch (Exception ex) {
        }

    }

}
