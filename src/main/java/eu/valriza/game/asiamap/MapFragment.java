/*
 * Maps list screen. loadItems refills the items list from the database, and bindViews looks up the
 * title, the list and the add button. initViews hands that same list to an ArticleListAdapter and
 * wires taps, the add button and the long-press menu. Every user action becomes a sendItemMessage
 * with a message code and the Article of the touched row, which getItem looks up by position; this
 * fragment changes no data itself.
 */
package eu.valriza.game.asiamap;

import adapter.ArticleListAdapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import model.Article;

import util.BitmapLoader;

import java.util.ArrayList;

/**
 * Lists the saved maps. A tap opens the game on the map (10); the context menu asks for its
 * details (11), its removal (12), its installation (17) or the clearing of its progress (18); the
 * add button asks for a new map (13). MainActivity handles every one of these messages.
 */
public class MapFragment extends BaseFragment {

    private TextView   titleText  = null;
    private ListView   mapList    = null;
    private FloatingActionButton addButton = null;

    /**
     * One list object for the fragment's life: loadItems clears and refills it, and initViews
     * passes this same object to the adapter.
     */
    private ArrayList  items      = new ArrayList();
    private ArticleListAdapter adapter = null;

    public MapFragment() {
        super();
    }

    public MapFragment(Context context, Handler handler) {
        super(context, LayoutIds.fragment_maps, handler);
    }

    /**
     * Returns null when the index is out of range or the entry is not an Article. The adapter's
     * own getItem always answers null, so rows are looked up here.
     */
    private Article getItem(int index) {
        Article item = null;

        try {
            // A position past the end throws IndexOutOfBoundsException and a non-Article entry
            // throws ClassCastException; both are swallowed and give null.
            item = (Article)this.items.get(index);
        } catch (Exception ex) {
        }

        return item;
    }

    /**
     * Reads the maps again on every build of the screen, so a map added, renamed or removed
     * elsewhere shows when MainActivity returns to screen 10.
     */
    @Override
    protected void loadItems() {
        try {
            // Clearing before addAll avoids duplicate rows when the screen is built more than
            // once; if loadArticles throws, the list stays empty.
            this.items.clear();
            this.items.addAll(BitmapLoader.loadArticles(this.dataContext));
        } catch (Exception ex) {
        }
    }

    @Override
    protected void bindViews(View container, Bundle savedInstanceState) {
        // A missing view leaves its field null; initViews then fails at its first use, and its
        // catch skips the rest of the wiring.
        try {
            this.titleText = (TextView)container.findViewById(ViewIds.maps_title_text);
            this.mapList = (ListView)container.findViewById(ViewIds.maps_list_view);
            this.addButton = (FloatingActionButton)container.findViewById(ViewIds.maps_add_button);
        } catch (Exception ex) {
        }
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        try {
            this.titleText.setText(this.getResources().getString(StringIds.mapsTitle));

            // The row layout carries the article_date, article_title and article_time views
            // that the adapter looks up.
            this.adapter = new ArticleListAdapter(this.context, LayoutIds.list_item_article, this.items);
            this.mapList.setAdapter(this.adapter);

            this.mapList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView parent, View item, int position, long id) {
                    // Same as ItemListFragment: MainActivity opens screen 30 with the map.
                    sendItemMessage(10, getItem(position));
                }
            });

            this.addButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // No article: screen 11 opens empty for a new map.
                    sendItemMessage(13, null);
                }
            });

            // Without this registration a long press opens no menu, and onCreateContextMenu is
            // never called for the list.
            this.registerForContextMenu(this.mapList);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View child, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, child, menuInfo);

        try {
            // For the ListView registered in initViews, menuInfo is an AdapterContextMenuInfo that
            // carries the pressed row's position.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
            Article item = this.getItem(info.position);

            // Returning before any add leaves the menu empty for a row that cannot be resolved.
            if (item == null)
                return;

            // Item ids 1 to 4 must match the cases in onContextItemSelected.
            menu.add(Menu.NONE, 1, Menu.NONE, this.getResources().getString(StringIds.DETAILS));
            menu.add(Menu.NONE, 2, Menu.NONE, this.getResources().getString(StringIds.REMOVE));
            menu.add(Menu.NONE, 3, Menu.NONE, this.getResources().getString(StringIds.INSTALL));
            menu.add(Menu.NONE, 4, Menu.NONE, this.getResources().getString(StringIds.CLEAR));

            // The header reads as the map label followed by the quoted name, for example the label
            // then " 'Tibet'".
            menu.setHeaderTitle(this.getResources().getString(StringIds.mapLabel) + " '" + item.getName() + "'");
        } catch (Exception ex) {
        }
    }

    /**
     * Removal, installation and clearing each send the article; MainActivity asks for a
     * confirmation before it changes anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean selectedRes = false;

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            Article listItem = this.getItem(info.position);

            // false tells the framework the selection was not handled here.
            if (listItem == null)
                return false;

            // Menu ids map to message codes: 1 to 11, 2 to 12, 3 to 17 and 4 to 18; for example,
            // Remove on row 2 sends 12 with the third Article.
            switch (item.getItemId()) {
            case 1:
                this.sendItemMessage(11, listItem);
                selectedRes = true;
                break;
            case 2:
                this.sendItemMessage(12, listItem);
                selectedRes = true;
                break;
            case 3:
                this.sendItemMessage(17, listItem);
                selectedRes = true;
                break;
            case 4:
                this.sendItemMessage(18, listItem);
                selectedRes = true;
                break;
            default:
                // Ids this fragment did not add go to super, and its answer is returned.
                selectedRes = super.onContextItemSelected(item);
                break;
            }
        } catch (Exception ex) {
        }

        return selectedRes;
    }

}
