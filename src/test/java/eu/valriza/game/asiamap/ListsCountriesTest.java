/*
 * Drives the countries list through MainActivity: rows with their labels and flags, search, sort,
 * opening the map and the editor, removing a country, and filters that combine and persist. Each
 * test starts the app with ListsDriver.start and keeps the activity in the main field, which
 * countries() uses to reopen the list, so main must be set before countries() is called. Names are
 * read from the adapter's Country items rather than from views. Only the flag images and the
 * context menus need a laid-out child, so those positions are scrolled into view first.
 */
package eu.valriza.game.asiamap;

import static eu.valriza.game.asiamap.ListsDriver.open;
import static eu.valriza.game.asiamap.ListsDriver.pickFromContextMenu;
import static eu.valriza.game.asiamap.ListsDriver.shown;
import static eu.valriza.game.asiamap.ListsDriver.tap;
import static eu.valriza.game.asiamap.ListsDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.track.MapView;
import model.Country;
import util.BitmapLoader;

/**
 * The countries list (screen 1), and the filter and sort rules of ItemListFragment.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsCountriesTest {

    /**
     * Set at the start of each test; JUnit 4 makes a new instance for every test, so it never
     * carries over.
     */
    private MainActivity main;

    @Test
    public void countriesListFiltersSortsAndOpensTheOtherScreens() throws Exception {
        main = (MainActivity) ListsDriver.start().get();
        TMApplication app = (TMApplication) main.getApplication();
        // a user-made country (kind 1) as the editor stores one
        long laosId = app.getDbHelper().saveCountry(new Country(0, "L_09", 3, "", 1, 0, "Laos", "1;2;#ff00ff00;", "#112233",
                "LA", "", "", 0, null, "", "", "", null, null, "", "", 0, 0));
        View root = open(main, ViewIds.NAV_COUNTRIES, ItemListFragment.class);
        ListView list = root.findViewById(ViewIds.ITEM_LIST);

        // every country up to the neutral type, with its labels and its flag
        assertEquals("5", text(root, ViewIds.COUNT_TEXT));
        // Laos, saved last, comes after the four built-in countries.
        assertEquals(List.of("Thailand", "Vietnam", "Neutral lands", "Ocean", "Laos"), names(list));
        View row = list.getChildAt(0);
        assertEquals(List.of("Thailand", "Bangkok (L_TH)", "Chiang Mai, Northern", "Bangkok, Central"),
                AppDriver.visibleTexts(row));
        Country thailand = (Country) list.getAdapter().getItem(0);
        ImageView flag = row.findViewById(ViewIds.item_icon);
        // The flag loads after the row is shown; the wait ends once the Country holds a thumbnail
        // and the row's ImageView shows that same drawable object.
        assertTrue(AppDriver.idleUntil(() -> thailand.getThumbnail() != null
                && flag.getDrawable() == thailand.getThumbnail(), 5000));
        // a user-made flag drawn from colours has no stored picture and shows, not the placeholder
        list.setSelection(4);
        AppDriver.idleFor(100);
        ImageView colourFlag = list.getChildAt(4 - list.getFirstVisiblePosition()).findViewById(ViewIds.item_icon);
        Country laos = (Country) list.getAdapter().getItem(4);
        assertTrue(AppDriver.idleUntil(() -> laos.getThumbnail() != null
                && colourFlag.getDrawable() == laos.getThumbnail(), 5000));

        // search, counted by the filter badge (type and region filters: the rules test)
        ((EditText) root.findViewById(ViewIds.SEARCH_BOX)).setText("viet");
        assertEquals(List.of("Vietnam"), names(list));
        // Only the search is active, so the badge shows (1).
        assertTrue(badge(root, 1));
        tap(root, ViewIds.CLEAR_BUTTON);

        // sort by name, one way then the other
        tap(root, ViewIds.SORT_BUTTON);
        assertEquals(List.of("Vietnam", "Thailand", "Ocean", "Neutral lands", "Laos"), names(list));
        tap(root, ViewIds.SORT_BUTTON);
        assertEquals(List.of("Laos", "Neutral lands", "Ocean", "Thailand", "Vietnam"), names(list));

        // a tap opens the game map on that country (20)
        list.performItemClick(list.getChildAt(3), 3, 3);
        assertTrue(AppDriver.idleUntil(() -> AppDriver.currentFragment(main) instanceof GameFragment
                && AppDriver.currentFragment(main).getView() != null, 10000));
        assertEquals("L_TH", ((MapView) AppDriver.currentFragment(main).getView()).getPolygonCountryCodeSetMap());

        // the menu's edit opens the editor on the country (21)
        pickFromContextMenu(countries(), 4, "Edit");
        assertEquals("Vietnam", text(shown(main, MapEditFragment.class), ViewIds.nameEdit));

        // remove is offered for a user-made country only; it asks first, then the country is gone (22)
        list = countries();
        // Position 1 is Neutral lands, which is not user-made, so its menu must lack Remove; the
        // menu is dismissed before the next long press.
        list.getChildAt(1).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(AppDriver.visibleTexts(menu.getWindow().getDecorView()).contains("Remove"));
        menu.dismiss();
        // Position 0 is Laos in ascending order.
        pickFromContextMenu(list, 0, "Remove");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.visibleTexts(confirm.getWindow().getDecorView()).contains("Remove country 'Laos'"));
        // Confirming deletes the stored row: findCountryById returns null for the saved id, and
        // the list is shown again without Laos.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idleFor(300);
        assertNull(BitmapLoader.findCountryById(app, laosId));
        root = shown(main, ItemListFragment.class);
        assertEquals(List.of("Neutral lands", "Ocean", "Thailand", "Vietnam"), names(root.findViewById(ViewIds.ITEM_LIST)));

        // the add button opens an empty editor (23)
        tap(root, ViewIds.ADD_BUTTON);
        assertEquals("", text(shown(main, MapEditFragment.class), ViewIds.nameEdit));
    }

    @Test
    public void filtersCombineCountInTheBadgeAndComeBackWithTheScreen() throws Exception {
        main = (MainActivity) ListsDriver.start().get();
        View root = open(main, ViewIds.NAV_COUNTRIES, ItemListFragment.class);
        // The toggle shows the filter panel, whose radio groups check() clicks.
        tap(root, ViewIds.FILTER_TOGGLE_BUTTON);
        assertEquals(View.VISIBLE, root.findViewById(ViewIds.FILTER_PANEL).getVisibility());
        ((EditText) root.findViewById(ViewIds.SEARCH_BOX)).setText("an");
        // The search "an", region option 1 and one descending sort leave three countries; the
        // badge counts the search and the region, (2).
        check(root, ViewIds.REGION_RADIO_GROUP, 1);
        tap(root, ViewIds.SORT_BUTTON);
        assertEquals(List.of("Thailand", "Ocean", "Neutral lands"), names(root.findViewById(ViewIds.ITEM_LIST)));
        assertTrue(badge(root, 2));

        // coming back to the screen keeps query, filters and order
        open(main, ViewIds.NAV_CITIES, CityListFragment.class);
        root = open(main, ViewIds.NAV_COUNTRIES, ItemListFragment.class);
        ListView list = root.findViewById(ViewIds.ITEM_LIST);
        assertTrue("an".equalsIgnoreCase(text(root, ViewIds.SEARCH_BOX)));
        assertTrue(((RadioButton) ((RadioGroup) root.findViewById(ViewIds.REGION_RADIO_GROUP)).getChildAt(1)).isChecked());
        assertEquals(List.of("Thailand", "Ocean", "Neutral lands"), names(list));
        assertTrue(badge(root, 2));

        // all three filters must hold at once
        check(root, ViewIds.TYPE_RADIO_GROUP, 1);
        assertEquals(List.of("Thailand"), names(list));
        assertTrue(badge(root, 3));
        // Region option 2 together with type 1 and the search "an" leaves no country, so the count
        // text reads 0.
        check(root, ViewIds.REGION_RADIO_GROUP, 2);
        assertEquals("0", text(root, ViewIds.COUNT_TEXT));
        ((EditText) root.findViewById(ViewIds.SEARCH_BOX)).setText("");
        check(root, ViewIds.TYPE_RADIO_GROUP, 2);
        check(root, ViewIds.REGION_RADIO_GROUP, 0);
        assertEquals(List.of("Neutral lands"), names(list));
    }

    /**
     * Reopens the countries screen from the drawer through main and returns its list.
     */
    private ListView countries() {
        return open(main, ViewIds.NAV_COUNTRIES, ItemListFragment.class).findViewById(ViewIds.ITEM_LIST);
    }

    /**
     * Reads names from the adapter's Country items, so rows off screen count too and the order is
     * the adapter's.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Country) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /**
     * True when the filter toggle's text ends with the count in brackets, such as "(2)" for two
     * active filters.
     */
    private static boolean badge(View root, int filters) {
        return text(root, ViewIds.FILTER_TOGGLE_BUTTON).endsWith("(" + filters + ")");
    }

    /**
     * Clicks the radio button at the index; the asserts after each call show that this click alone
     * applies the filter.
     */
    private static void check(View root, int group, int index) {
        ((RadioGroup) root.findViewById(group)).getChildAt(index).performClick();
    }
}
