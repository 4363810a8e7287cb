/*
 * Drives the cities list and the city screen through MainActivity: search, sorting, the country
 * filter dialog, opening the game map and the city screen, and saving an edit. Each test starts
 * the app afresh with ListsDriver.start, which waits for the game map, and reaches screens through
 * the drawer with ListsDriver.open. The titles and rowTitles helpers read rows by building adapter
 * views, so their results do not depend on scrolling. pickRow instead searches the laid-out
 * children, so the row it taps must be on screen.
 */
package eu.valriza.game.asiamap;

import static eu.valriza.game.asiamap.ListsDriver.open;
import static eu.valriza.game.asiamap.ListsDriver.pickFromContextMenu;
import static eu.valriza.game.asiamap.ListsDriver.refusal;
import static eu.valriza.game.asiamap.ListsDriver.shown;
import static eu.valriza.game.asiamap.ListsDriver.tap;
import static eu.valriza.game.asiamap.ListsDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.track.MapView;
import util.BitmapLoader;

/**
 * The cities list (screen 40) and the city screen (41), and the rules of
 * CityListFragment and of the country dialog (CityDialogs).
 */
@RunWith(RobolectricTestRunner.class)
public class ListsCitiesTest {

    /**
     * Full row texts as the country dialog and the city rows show them, compared whole.
     */
    private static final String THAILAND = "Thailand, Asia, South-Eastern Asia";
    private static final String VIETNAM = "Vietnam, Asia, South-Eastern Asia";
    /**
     * Title of the Bangkok row: the name followed by the local name in brackets.
     */
    private static final String BANGKOK = "Bangkok (กรุงเทพมหานคร)";

    @Test
    public void citiesListSearchesSortsFiltersByCountryAndOpensTheMap() throws Exception {
        MainActivity main = (MainActivity) ListsDriver.start().get();
        View root = open(main, ViewIds.NAV_CITIES, CityListFragment.class);
        ListView list = root.findViewById(ViewIds.city_list_view);

        // every city with its names and its country
        assertEquals("8", text(root, ViewIds.city_count_text));
        assertEquals(List.of("Chiang Mai (เชียงใหม่)", "Chiang Mai", THAILAND), AppDriver.visibleTexts(list.getChildAt(1)));
        // the ad row's card (its ad fails to load), recycled for a city row, shows that city
        View adCard = list.getAdapter().getView(5, null, list);
        // Gives the ad's failed load time to finish, so the card is in that state before it is
        // passed back as convertView for the city at position 6.
        AppDriver.idleFor(200);
        View row = list.getAdapter().getView(6, adCard, list);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals("Hanoi (Hà Nội)", text(row, ViewIds.item_title));

        // search, and sort by name each way (by code: the rules test)
        EditText search = root.findViewById(ViewIds.city_search_edit);
        // The search is live: setting the text narrows the list without any tap.
        search.setText("bang");
        assertEquals(List.of(BANGKOK), titles(list));
        search.setText("");
        // The first tap puts Phuket first (descending) and the second puts Bangkok first
        // (ascending).
        tap(root, ViewIds.city_sort_name_button);
        assertEquals("Phuket (ภูเก็ต)", titles(list).get(0));
        tap(root, ViewIds.city_sort_name_button);
        assertEquals(BANGKOK, titles(list).get(0));

        // the country dialog narrows the list to one country
        tap(root, ViewIds.city_select_button);
        // pickRow taps the row whose texts include VIETNAM, then idles so the choice reaches the
        // city list.
        pickRow(ShadowDialog.getLatestDialog().findViewById(ViewIds.cityList), VIETNAM);
        assertEquals(List.of("Hanoi (Hà Nội)", "Ho Chi Minh City (Thành phố Hồ Chí Minh)"), titles(list));
        assertEquals(VIETNAM, text(root, ViewIds.city_select_button));

        // a tap opens the game map on the city (40)
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Waits for both the fragment and its view, because the view is cast to MapView right
        // after.
        assertTrue(AppDriver.idleUntil(() -> AppDriver.currentFragment(main) instanceof GameFragment
                && AppDriver.currentFragment(main).getView() != null, 10000));
        long hanoi = BitmapLoader.findCity((TMApplication) main.getApplication(), "L_VN01").getId();
        assertEquals(hanoi, ((MapView) AppDriver.currentFragment(main).getView()).getSelectedPolygon());

        // the menu opens the city screen (41)
        pickFromContextMenu(cities(main), 1, "Edit");
        assertEquals("Ho Chi Minh City", text(shown(main, CityFragment.class), ViewIds.city_details_name_edit));
    }

    @Test
    public void cityScreenShowsTheCityAndSavesAnEdit() throws Exception {
        MainActivity main = (MainActivity) ListsDriver.start().get();
        TMApplication app = (TMApplication) main.getApplication();
        // On a fresh start Bangkok is at position 2 of the list.
        pickFromContextMenu(cities(main), 2, "Edit");
        View screen = shown(main, CityFragment.class);
        assertEquals("City '" + BANGKOK + "'", text(screen, ViewIds.city_details_title_text));
        // The info line is the city code followed by its country's name.
        assertEquals("L_TH03 Thailand", text(screen, ViewIds.city_details_info_text));
        assertEquals("กรุงเทพมหานคร", text(screen, ViewIds.city_details_local_name_edit));

        EditText name = screen.findViewById(ViewIds.city_details_name_edit);
        // An empty name is refused with an alert, and nothing is written: the stored name is still
        // Bangkok.
        name.setText("");
        assertEquals("Required. Name", refusal(screen, ViewIds.city_details_save_button));
        assertEquals("Bangkok", BitmapLoader.findCity(app, "L_TH03").getName());

        // a save (44) goes back to the list, which shows the edit
        name.setText("Krung Thep");
        tap(screen, ViewIds.city_details_save_button);
        assertEquals("Krung Thep", BitmapLoader.findCity(app, "L_TH03").getName());
        // shown asserts that the save returned to the city list.
        ListView list = shown(main, CityListFragment.class).findViewById(ViewIds.city_list_view);
        // The new title joins the edited name with the unchanged local name.
        assertTrue(titles(list).contains("Krung Thep (กรุงเทพมหานคร)"));
    }

    @Test
    public void searchAndCountryFilterHoldTogetherComeBackAndTheDialogFilters() throws Exception {
        MainActivity main = (MainActivity) ListsDriver.start().get();
        View root = open(main, ViewIds.NAV_CITIES, CityListFragment.class);
        ((EditText) root.findViewById(ViewIds.city_search_edit)).setText("h");

        // the country dialog: by title, narrowed by type (category), kind (status) and text
        tap(root, ViewIds.city_select_button);
        // Read from the decor view, since the dialog's list, option buttons and filter text all
        // sit inside it.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ListView rows = dialog.findViewById(ViewIds.cityList);
        // All four countries show before any option or text is set.
        assertEquals(List.of("Neutral lands, Asia, South-Eastern Asia", "Ocean, Asia", THAILAND, VIETNAM), rowTitles(rows));
        // regionOption2 leaves only Neutral lands; regionAll clears that choice, and
        // categoryOption1 then leaves no row, so the dialog's options combine.
        tap(dialog, ViewIds.regionOption2);
        assertEquals(List.of("Neutral lands, Asia, South-Eastern Asia"), rowTitles(rows));
        tap(dialog, ViewIds.regionAll);
        tap(dialog, ViewIds.categoryOption1);
        assertEquals(List.of(), rowTitles(rows));
        tap(dialog, ViewIds.categoryOption0);
        ((EditText) dialog.findViewById(ViewIds.filterText)).setText("thai");
        // With categoryOption0 all rows return, and the text "thai" then matches Thailand
        // regardless of case.
        assertEquals(List.of(THAILAND), rowTitles(rows));
        pickRow(rows, THAILAND);

        // Code order with the Thailand filter and the search "h" gives these three cities in this
        // order.
        tap(root, ViewIds.city_sort_code_button);
        List<String> thaiWithH = List.of("Phuket (ภูเก็ต)", "Khon Kaen (ขอนแก่น)", "Chiang Mai (เชียงใหม่)");
        assertEquals(thaiWithH, titles(root.findViewById(ViewIds.city_list_view)));
        // The options button counts the active filters: the search and the country make (2).
        assertTrue(text(root, ViewIds.city_options_button).endsWith("(2)"));

        // coming back to the screen keeps search, country and order
        open(main, ViewIds.NAV_COUNTRIES, ItemListFragment.class);
        root = open(main, ViewIds.NAV_CITIES, CityListFragment.class);
        assertTrue("h".equalsIgnoreCase(text(root, ViewIds.city_search_edit)));
        assertEquals(THAILAND, text(root, ViewIds.city_select_button));
        assertEquals(thaiWithH, titles(root.findViewById(ViewIds.city_list_view)));
        assertTrue(text(root, ViewIds.city_options_button).endsWith("(2)"));

        // reset drops only the country; the ad row after the fifth city is not counted
        tap(root, ViewIds.city_reset_button);
        assertEquals("5", text(root, ViewIds.city_count_text));
        assertEquals(6, ((ListView) root.findViewById(ViewIds.city_list_view)).getAdapter().getCount());
        assertTrue(text(root, ViewIds.city_options_button).endsWith("(1)"));

        // a tap on the ad row opens nothing
        ListView list = root.findViewById(ViewIds.city_list_view);
        // Scrolls so that row 5 is laid out; its child index is the position minus the first
        // visible position.
        list.setSelection(5);
        AppDriver.idleFor(50);
        list.performItemClick(list.getChildAt(5 - list.getFirstVisiblePosition()), 5, 5);
        AppDriver.idleFor(300);
        // The current screen is still the list, so the ad row's tap opened nothing.
        assertTrue(AppDriver.currentFragment(main) instanceof CityListFragment);
    }

    /**
     * Opens the cities screen from the drawer and returns its list, for pickFromContextMenu.
     */
    private static ListView cities(MainActivity main) {
        return open(main, ViewIds.NAV_CITIES, CityListFragment.class).findViewById(ViewIds.city_list_view);
    }

    /** Titles the city rows show, in list order (the ad row has none). */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each position gets a new view with no convertView, so rows off screen count too; a
            // row with no title view or an empty one is skipped.
            TextView title = adapter.getView(i, null, list).findViewById(ViewIds.item_title);
            if (title != null && title.length() > 0) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /** Titles of the country dialog's rows. */
    private static List<String> rowTitles(ListView rows) {
        // Lets the dialog's filtering settle before its rows are read.
        AppDriver.idleFor(50);
        List<String> titles = new ArrayList<>();
        // The null check gives an empty list while the dialog's list has no adapter.
        for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
            titles.add(text(rows.getAdapter().getView(i, null, rows), ViewIds.rowTitle));
        }
        return titles;
    }

    /** Taps the dialog row showing the text. */
    private static void pickRow(ListView rows, String text) {
        AppDriver.idleFor(50);
        // Only laid-out children are searched; the child index is passed as both position and id.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (AppDriver.visibleTexts(rows.getChildAt(i)).contains(text)) {
                rows.performItemClick(rows.getChildAt(i), i, i);
                AppDriver.idleFor(300);
                return;
            }
        }
        // Fails the test when no laid-out row shows the text.
        throw new AssertionError("no row " + text);
    }
}
