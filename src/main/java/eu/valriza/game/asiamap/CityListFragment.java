/*
 * Shows the cities from the database as a searchable, sortable list that can be narrowed to one
 * country, and reports taps and context-menu choices to the host through sendItemMessage.
 * loadItems builds allItems once and gives each city its flag, display name and info text;
 * onViewCreated builds one CityItem per country for the country dialog and then runs setupViews.
 * After any change to search text, country or sort mode, filterItems rebuilds visibleItems from
 * allItems and bindAdapter puts a new adapter on the list. The search text, filter, sort mode,
 * selected country and scroll position are stored in AppPreferences and restored when the views
 * are set up.
 */
package eu.valriza.game.asiamap;

import adapter.ItemAdapter;
import adapter.MapItemAdapter;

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
import android.widget.TextView;

import settings.AppPreferences;

import model.City;
import model.Country;

import eu.valriza.game.asiamap.dialogs.CityDialogs;
import eu.valriza.game.asiamap.dialogs.CityItem;

import util.BitmapLoader;
import util.ImageUtils;
import util.LabelFormatter;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class CityListFragment extends BaseFragment {

	/**
	 * Read only by setupViews, which then calls onDataChanged before loading preferences.
	 */
	boolean reloadPending = false;
	
	private TextView titleView = null;
	private ListView listView = null;
	private EditText searchBox = null;
	private ImageButton clearButton = null;
	private TextView countView = null;
	private Button sortNameButton = null;
	private Button sortCodeButton = null;
	private Button filterAllButton = null;
	private Button optionsButton = null;
    private Button selectButton = null;
    private Button resetButton = null;
	private LinearLayout optionsPanel = null;
	
	/**
	 * Kept in upper case with the default locale, because filterItems matches it against
	 * upper-cased city search text.
	 */
	private String searchText = "";
	/**
	 * First visible row to restore in bindAdapter; the sort buttons set it to -1 so a new order
	 * starts at the top.
	 */
	private int scrollPosition = -1;
	private int savedIndex = -1;
	private int savedCount = -1;
	/**
	 * Id of the country the list is narrowed to; 0 or less means no country restriction.
	 */
	private long selectedId = 0;
	/**
	 * Only "03" lets a non-empty searchText admit items in filterItems.
	 */
	private String filterMode = "03";
	/**
	 * "01"/"02" sort by name descending/ascending and "07"/"08" by code descending/ascending;
	 * ItemComparator and updateSortButtons read the same codes.
	 */
	private String sortMode = "01";
		
	/**
	 * The rows the ListView shows: filtered cities plus at most one ad row, so list positions
	 * index this list, not allItems.
	 */
	private ArrayList visibleItems = new ArrayList();
	/**
	 * Built on the first loadItems call and reused afterwards; filtering never removes anything
	 * from it.
	 */
	private List allItems = null;
	private MapItemAdapter adapter = null;
	/**
	 * One CityItem per country, keyed by the country id; it feeds the country dialog and the
	 * select button label.
	 */
	private ArrayList entries = new ArrayList();  

	/**
	 * Receives the country dialog's result; see ResultCallback.
	 */
	Handler callbackHandler = new Handler(new ResultCallback());
		
	public CityListFragment() {
	}

	public CityListFragment(Context context, Handler handler) {
		super(context, AppConstants.fragment_city_list, handler);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void loadItems() {
		// The null check makes the database read and decoration of every city happen only once,
		// however often loadItems runs.
		try {			
			if (allItems == null) {
				// create all items
				allItems = BitmapLoader.getCities(database, 1);
				for (int i=0; i<allItems.size(); i++) {
					City item = (City)allItems.get(i);
					Country country = BitmapLoader.getCountry(database, item.getCountryId());
					item.setFlagResId(ImageUtils.getDrawableId(context.getApplicationContext(), country.getFlagName()));
					String nameText = LabelFormatter.formatName(item.getName(), item.getLocalName());
					String infoText = LabelFormatter.formatInfo(context, item.getCountryName(), item.getCountryRegion(), item.getCountrySubregion(), item.getCountryCode());
					item.setDisplayName(nameText);
					item.setInfoText(infoText);
				}
			}
		} catch (Exception ex) { }
	}	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The country entries are built before setupViews, because updateSelectedLabel looks up
		// the selected country's title in entries.
		try {
			// preload of the countries
			List countryList = BitmapLoader.getCountries(database);
			for (int i=0; i<countryList.size(); i++) {		
				Country country = (Country)countryList.get(i);
				String infoText = LabelFormatter.formatInfo(context, country.getName(), country.getRegion(), country.getSubregion(), country.getCode());
				int flagResId = ImageUtils.getDrawableId(context.getApplicationContext(),  country.getFlagName());			
				entries.add(new CityItem(country.getId(), country.getCode(), infoText, country.getStatus(), flagResId, country.getDescription(), country.getCategory()));
			}
			// continue with setup
			setupViews();
			registerForContextMenu(listView);
		} catch (Exception ex) { }
	}
	
	@Override
	protected void bindViews(View view, Bundle savedInstanceState) {
		// Looks up every control by id and then flips the options panel's visibility once, so the
		// panel starts in the opposite state to the one the layout gives it.
		try {
			// view
			titleView = (TextView) view.findViewById(ViewIds.city_title_text); 
			listView = (ListView) view.findViewById(ViewIds.city_list_view);
	        searchBox = (EditText) view.findViewById(ViewIds.city_search_edit); 
	        filterAllButton = (Button) view.findViewById(ViewIds.city_filter_all_button);
	        optionsPanel = (LinearLayout) view.findViewById(ViewIds.city_options_panel);
	        optionsButton = (Button) view.findViewById(ViewIds.city_options_button);
	        selectButton = (Button) view.findViewById(ViewIds.city_select_button);
	        resetButton = (Button) view.findViewById(ViewIds.city_reset_button);
	        clearButton = (ImageButton) view.findViewById(ViewIds.city_clear_button); 
	        countView = (TextView) view.findViewById(ViewIds.city_count_text);
	        sortNameButton = (Button) view.findViewById(ViewIds.city_sort_name_button);
	        sortCodeButton = (Button) view.findViewById(ViewIds.city_sort_code_button);

			BitmapLoader.getCountries(database);
			
			// startup
			toggleOptionsPanel();
		} 
		catch (Exception ex) { }
	}

	protected void setupViews() {
		try {			
			// onDataChanged is empty, so this check has no visible effect.
			if (reloadPending) {
				onDataChanged();
			}
			
			// preferences
			loadPreferences();

			// labels			
			updateOptionsLabel();
			updateSelectedLabel();

			// title
			titleView.setText(getResources().getString(StringIds.title_main) + " " + getResources().getString(StringIds.title_sub));

			// search box
	        searchBox.setText(searchText); 
	        // The saved text is put into the box before this listener is attached, so restoring it
	        // starts no filtering; the explicit filterItems call at the end of setupViews covers
	        // it.
	        searchBox.addTextChangedListener(new TextWatcher() {
				@Override 
				public void beforeTextChanged(CharSequence sequence, int start, int count, int after) { }
				@Override 
				public void onTextChanged(CharSequence sequence, int start, int before, int count) { }
				@Override 
				public void afterTextChanged(Editable editable) {
					try {
						// Any edit, including the clear button, forces filterMode to "03", so
						// typed text always filters; the text is upper-cased to match filterItems.
						String newFilter = searchBox.getText().toString(); 
						filterMode = "03";
						Locale locale = Locale.getDefault();
						searchText = newFilter;
						searchText = searchText.toUpperCase(locale);
						filterItems();
						bindAdapter();
						updateOptionsLabel();
					} catch (Exception ex) { } 
				}
	        });

	        // buttons
	        filterAllButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Sets the mode that lets search text work, and re-filters without touching
					// the text or the country.
					filterMode = "03";
					filterItems();
					bindAdapter();
				}
	        });
	        optionsButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					toggleOptionsPanel();
					updateOptionsLabel();
					updateSelectedLabel();
				}
	        });
	        selectButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The chosen country comes back later as a message with what 30 on
					// callbackHandler.
					CityDialogs.showCityDialog(context, entries, callbackHandler, 0L);
				}
	        });       		    
	        resetButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Clears only the country restriction; the search text stays in force.
					selectedId = 0;
					filterItems();
					bindAdapter();
					updateOptionsLabel();
					updateSelectedLabel();
				}
	        });        
	        clearButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						// Emptying the box fires afterTextChanged, which re-filters with an empty
						// search.
						searchBox.setText("");	
					} catch (Exception ex) { }
				} 
	        });        
	        sortNameButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Any mode other than "01" or "02" becomes "01"; after that each tap toggles,
					// for example "07" to "01" to "02" to "01".
					scrollPosition = -1;
					if (sortMode.equals("01") == false && sortMode.equals("02") == false) {
						sortMode = "01";
					}
					else {
						if (sortMode.equals("01")) {
							sortMode = "02";
						}
						else {
							sortMode = "01";
						}
					}
					filterItems();
					bindAdapter();
				}
	        });       		    
	        sortCodeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Same toggle as the name button, over "07" and "08"; any other mode becomes
					// "07".
					scrollPosition = -1;
					if (sortMode.equals("07") == false && sortMode.equals("08") == false) {
						sortMode = "07";
					}
					else {
						if (sortMode.equals("07")) {
							sortMode = "08";
						}
						else {
							sortMode = "07";
						}
					}
					filterItems();
					bindAdapter();
				}
	        });       		    
	        // filter the items
	        filterItems();	        
	        
			// adapter
	        bindAdapter();			
		}
		catch (Exception ex) { }		
	}	

	@Override
	protected void savePreferences() {		
		// The scroll position is the first visible adapter position, which counts the ad row when
		// it lies above.
		AppPreferences pref = new AppPreferences(context.getApplicationContext());
		pref.putString(AppPreferences.CITY_SEARCH_TEXT, searchText);
		pref.putString(AppPreferences.CITY_FILTER_MODE, filterMode);
		pref.putInt(AppPreferences.CITY_SCROLL_POSITION, listView.getFirstVisiblePosition());
		pref.putInt(AppPreferences.CITY_SAVED_INDEX, savedIndex);
		pref.putInt(AppPreferences.CITY_SAVED_COUNT, savedCount);
		pref.putString(AppPreferences.CITY_SORT_MODE, sortMode);
		pref.putLong(AppPreferences.CITY_SELECTED_ID, selectedId);
	}

	protected void loadPreferences() {
		// A search text, filter mode or sort mode that was never stored comes back as "".
		AppPreferences pref = new AppPreferences(context.getApplicationContext());
		searchText = pref.getString(AppPreferences.CITY_SEARCH_TEXT, "");
		filterMode = pref.getString(AppPreferences.CITY_FILTER_MODE, "");
		scrollPosition = pref.getInt(AppPreferences.CITY_SCROLL_POSITION);
		savedIndex = pref.getInt(AppPreferences.CITY_SAVED_INDEX);
		savedCount = pref.getInt(AppPreferences.CITY_SAVED_COUNT);
		sortMode = pref.getString(AppPreferences.CITY_SORT_MODE, "");
		selectedId = pref.getLong(AppPreferences.CITY_SELECTED_ID);
	}

	public void onDataChanged() {
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		try {			
			AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
			String headerTitle = getResources().getString(StringIds.label_name);
			// The position counts the ad row, for which no item is found.
			City item = getItemAt(adapterMenuInfo.position);
			if (item == null) { return; }
			String nameText = LabelFormatter.formatName(item.getName(), item.getLocalName());
			// Item ids 1 and 3 must match the cases in onContextItemSelected.
			menu.add(Menu.NONE, 1, Menu.NONE, getResources().getString(StringIds.menu_select));
			menu.add(Menu.NONE, 3, Menu.NONE, getResources().getString(StringIds.menu_show));
			// Header reads the name label followed by the city's display name in single quotes.
			menu.setHeaderTitle(headerTitle + " '" + nameText + "'");
		} catch (Exception ex) { }
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		try {
			AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			// A position that holds the ad row or is out of range gives no city, and the selection
			// is reported as not handled.
			int itemIndex = adapterMenuInfo.position;
			City chosenItem = getItemAt(itemIndex);
			if (chosenItem == null) { return false; }		
	        switch (item.getItemId()) {
	        case 1:
				// The "select" entry (id 1) sends message 41 with the city.
				sendItemMessage(41, chosenItem);
				handled = true;
	            break;
	        case 3:
				// The "show" entry (id 3) sends message 40, the same message a plain tap on the
				// row sends.
				sendItemMessage(40, chosenItem);
				handled = true;
	            break;
	        default:
	        	// super call
	            return super.onContextItemSelected(item);	        		
	        }
		} catch (Exception ex) { }
        return handled;
	}	
	
	/**
	 * Rebuilds visibleItems from allItems: filter by search text and country, sort, then insert
	 * the ad row. If allItems is still null, the first loop throws and the outer catch leaves
	 * visibleItems empty.
	 */
	private void filterItems() {
		try {
			// clear items
			visibleItems.clear();
			// init
			Locale locale = Locale.getDefault();
			ArrayList filtered = new ArrayList();
			// filter
			for (int i=0; i<allItems.size(); i++) {
				try {
					// core
					City item = (City)allItems.get(i);
					// filtering
					boolean allowed = false;
					// An empty search admits every city; a non-empty one admits a city only when
					// filterMode is "03" and its upper-cased search text contains searchText.
					if (searchText.equals("") == false) {					
						if ((filterMode.equals("03") && item.getSearchText().toUpperCase(locale).contains(searchText))) { allowed = true; }
					}
					else {
						allowed = true;					
					}
					// A country restriction keeps only cities whose country id equals selectedId,
					// after the text test has passed.
					if (allowed && selectedId > 0) {
						if (item.getCountryId() == selectedId) { allowed = true; } else { allowed = false; }
					}
					// apply
					if (allowed) {
						// row type 0 = city row, 1 = ad row
						item.setRowType(0);
						filtered.add(item);				
					}
				} catch (Exception ex) { }
			}			
			// sort items
			Collections.sort(filtered, new ItemComparator(locale, sortMode));			
			// add items in show order; a single ad row follows the fifth item
			boolean secondAd = true;			
			// secondAd starts true and is cleared after the first insert, so the one ad row
			// follows the fifth city. For 12 cities visibleItems has 13 rows with the ad at
			// position 5; with fewer than 5 cities there is no ad row.
			for (int i=0; i<filtered.size(); i++) {
				try {					
					// add item 
					City row = (City)filtered.get(i);
					visibleItems.add(row);										
					// check for ad
					boolean checkAd = true;
					if (secondAd && ((i + 1) % 5 == 0)) { checkAd = true; } else { checkAd = false; }
					// check special ad rows
					if (checkAd) {
						City ad = new City();
						// The ad row is a bare City with row type 1; getItemAt and the count in
						// bindAdapter skip it by that type.
						ad.setKey("i=" + ImageUtils.formatNumber(i));
						ad.setLabel("ad=" + ImageUtils.formatNumber(i));
						ad.setRowType(1);
						// add ad row
						visibleItems.add(ad);
						// change state
						secondAd = false; 
					}
				} 
				catch (Exception ex) { }
			}
		}
		catch (Exception ex) { }
	}

	/**
	 * Builds a new adapter for the current visibleItems on every call and attaches the scroll and
	 * click listeners to the list again.
	 */
	private void bindAdapter() {
		try {			
			// adapter
			adapter = new MapItemAdapter(context.getApplicationContext(), context, AppConstants.list_item_city, visibleItems);
			listView.setAdapter(adapter);		
			attachListeners(listView);
			// count text
			int count = 0;
			// Only city rows are counted, so 12 cities plus the ad row show 12.
			for (Iterator iterator = visibleItems.iterator(); iterator.hasNext();) {			
				City item = (City)iterator.next();
				if (item.getRowType() == 0) {
					count++;
				}
			}
			countView.setText("" + ImageUtils.formatNumber(count));			
        	if (visibleItems.size() > 0) {
            	// A stored position of 0 or less leaves the list at the top.
            	if (scrollPosition > 0) {
            		listView.setSelection(scrollPosition);
            	}
        	}
			// button text
			updateSortButtons();
		}
		catch (Exception ex) { }
	}	
	
	/**
	 * While the list scrolls, the adapter's scrolling flag is set; once it stops, images are
	 * requested for the visible rows that still lack them.
	 */
	public void attachListeners(final ListView listView) {
		// scroll support start
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				try {
					ItemAdapter adapter = (ItemAdapter)listView.getAdapter();
					// Any state other than idle (touch scroll or fling) counts as scrolling.
					if (scrollState != SCROLL_STATE_IDLE) {
						adapter.scrolling = true;
					}
					else {
						adapter.scrolling = false;
						int childCount = view.getChildCount();
						ImageView icon = null;						
						for (int i = 0; i < childCount; i++) {
							// The loop index i is the child's index among the visible views, not
							// its adapter position, and that index is what loadImages receives.
							ItemAdapter.ViewHolder holder = (ItemAdapter.ViewHolder)view.getChildAt(i).getTag();
							if (holder != null) {
								icon = holder.icon;
							}
							// load the images of visible rows that are still missing
							if (holder != null && holder.country != null && (holder.country.getImage() == null || holder.country.getThumbnail() == null)) {
								adapter.loadImages(i, icon, holder.country);
							}
						}
						// Redraws the rows after image loading has been requested for the visible
						// ones.
						adapter.notifyDataSetChanged();
					}
				} catch (Exception ex) { }
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { } 
		});
		// scroll support end
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				try {
					onListItemClick(parent, view, position, id);
				} catch (Exception ex) { }
			}
		});		
	}

	/**
	 * A tap on a city row sends message 40 with the city; a tap on the ad row finds no city and
	 * does nothing.
	 */
	private void onListItemClick(AdapterView parent, View view, int position, long id) {
		try {
			City item = getItemAt(position); 
			if (item == null) { return; }
			sendItemMessage(40, item);
		} catch (Exception ex) { }
	}
	
	/**
	 * Returns null when the index is out of range or the row is not a city row (the ad row).
	 */
	private City getItemAt(int index) {
		// A position past the end throws inside the try, so the result stays null.
		City item = null;
        try { 
        	item = (City)visibleItems.get(index); 
        	if (item.getRowType() != 0) { item = null; }
        } catch (Exception ex) { }
        return item;
	}
	
	/**
	 * Both buttons first get their plain label; then the one matching sortMode gets a descending
	 * or ascending mark. The sort mode is written to preferences on every call.
	 */
	private void updateSortButtons() {
		// text		
		sortNameButton.setText(getResources().getString(StringIds.label_name));
		sortCodeButton.setText(getResources().getString(StringIds.label_code));
		if (sortMode.equals("01")) {
			sortNameButton.setText(getResources().getString(StringIds.label_name) + getResources().getString(StringIds.mark_descending));
		}
		if (sortMode.equals("02")) {
			sortNameButton.setText(getResources().getString(StringIds.label_name) + getResources().getString(StringIds.mark_ascending));
		}
		if (sortMode.equals("07")) {
			sortCodeButton.setText(getResources().getString(StringIds.label_code) + getResources().getString(StringIds.mark_descending));
		}
		if (sortMode.equals("08")) {
			sortCodeButton.setText(getResources().getString(StringIds.label_code) + getResources().getString(StringIds.mark_ascending));
		}
		// preferences
		preferences.putString(AppPreferences.CITY_SORT_MODE, sortMode);
	}
	
	/**
	 * Orders cities by display name or by code with a locale Collator. Modes "01" and "07" negate
	 * the result to give descending order.
	 */
	public class ItemComparator implements Comparator {

		/**
		 * Set only for the four known modes, so a mode such as "" keeps it at 0 for a new
		 * comparator; the sort is stable, so the cities then stay in allItems order.
		 */
		int modifier = 0;
		Locale locale;
		String sortMode;
		
		public ItemComparator(Locale locale, String sortMode) {
			// init 
			this.locale = locale;
			this.sortMode = sortMode;
		}
		
		public int compareItems(City item1, City item2) {
			// init
			Collator collator = Collator.getInstance(locale);			
			String nameText1 = LabelFormatter.formatName(item1.getName(), item1.getLocalName());
			String nameText2 = LabelFormatter.formatName(item2.getName(), item2.getLocalName());
			// sort by name
			if (sortMode.equals("01")) {
				modifier = -collator.compare(nameText1, nameText2);
			}
			if (sortMode.equals("02")) {
				modifier = collator.compare(nameText1, nameText2);
			}
			// sort by code
			if (sortMode.equals("07")) {
				modifier = -collator.compare(item1.getCode(), item2.getCode());
			}
			if (sortMode.equals("08")) {
				modifier = collator.compare(item1.getCode(), item2.getCode());
			}		
			// return
			return modifier;
		}

		@Override
		public int compare(Object lhs, Object rhs) {
			return compareItems((City)lhs, (City)rhs);
		}
	}		

	/**
	 * Flips the panel between VISIBLE and GONE; any other state counts as not visible and becomes
	 * VISIBLE.
	 */
	private void toggleOptionsPanel() {
		if (optionsPanel.getVisibility() != LinearLayout.VISIBLE) {
			optionsPanel.setVisibility(LinearLayout.VISIBLE);
		}
		else {
			optionsPanel.setVisibility(LinearLayout.GONE);
		}
	}

	/**
	 * Counts the active filters, search text and country, and adds the mark for the panel state.
	 * With both filters active the label ends in "(2)".
	 */
	private void updateOptionsLabel() {
		int count = 0;
		if (searchText.equals("") == false) { count++; }
		if (selectedId > 0) { count++; }
		String s = "(" + ImageUtils.formatCount(count) + ")";
		if (optionsPanel.getVisibility() != LinearLayout.VISIBLE) {
			optionsButton.setText(getResources().getString(StringIds.label_options) + getResources().getString(StringIds.mark_descending) + s);
		}
		else {
			optionsButton.setText(getResources().getString(StringIds.label_options) + getResources().getString(StringIds.mark_ascending) + s);
		}
	}

    /**
     * Shows the title of the entry whose id equals selectedId. With no country selected, no match,
     * or an empty title, the button shows the generic "select country" label.
     */
    private void updateSelectedLabel() {
        String s = "";
        if (selectedId > 0 && entries.size() > 0) {
            for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
                CityItem item = (CityItem)iterator.next();
                if (item.getCityId() == selectedId) {
                    s = item.getTitle();
                    break;
                }
            }
        }
        if (s.equals("")) {
            selectButton.setText(getResources().getString(StringIds.label_select_country));
        }
        else {
            selectButton.setText(s);
        }
    }

    /**
     * On a message with what 30, takes the country id from a CityItem in obj and refreshes the
     * list and labels. A null or non-CityItem obj still triggers the refresh, with the old
     * selection.
     */
    public class ResultCallback implements Handler.Callback {        
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == 30) {
                Object obj = message.obj;
                if (obj != null) {
                    if (obj instanceof CityItem) {
                        CityItem item = (CityItem) obj;
                        selectedId = item.getCityId();
                    }
                }
                // change filter
                filterItems();
                bindAdapter();
                updateOptionsLabel();
                updateSelectedLabel();
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    }

}
