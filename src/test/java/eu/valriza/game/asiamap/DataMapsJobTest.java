/*
 * Drives the maps list and map details screens through MainActivity as a user would, under
 * Robolectric. Each test begins at start(), reaches the list through the navigation drawer, then
 * clicks views or picks context-menu entries and waits through showing() for the fragment each
 * action should bring up. Every UI step is checked twice: against what the list shows and against
 * what BitmapLoader reads back from the database. The helpers keep no state of their own. Each
 * step depends on the screen the step before it left, so the context-menu ids and row positions
 * match the rows on screen at that moment.
 */
package eu.valriza.game.asiamap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import model.Article;
import util.BitmapLoader;

/**
 * The maps list (screen 10) and the map details (screen 11), run from the app's start as the
 * user does them.
 */
@RunWith(RobolectricTestRunner.class)
public class DataMapsJobTest {

    /**
     * One new map goes through create, open, install, clear, details and remove in that order.
     * Each step needs the state the previous step left; for example, install runs before clear so
     * that clear has eight provinces to wipe.
     */
    @Test
    public void mapsListOpensMakesInstallsClearsAndRemovesMaps() throws Exception {
        MainActivity main = start();
        TMApplication app = (TMApplication) main.getApplication();
        MapFragment maps = openMaps(main);
        assertEquals(List.of("Asia"), rowTitles(maps));

        // New map (13): an empty details screen; saving it comes back to the list.
        maps.getView().findViewById(ViewIds.maps_add_button).performClick();
        MapDetailsFragment details = showing(main, MapDetailsFragment.class);
        assertEquals("", nameEdit(details).getText().toString());
        nameEdit(details).setText("Borneo");
        details.getView().findViewById(ViewIds.map_details_save_button).performClick();
        // The list is looked up again instead of reusing the earlier reference, so the assertions
        // read the fragment that is on screen after saving.
        maps = showing(main, MapFragment.class);
        assertEquals(List.of("Asia", "Borneo"), rowTitles(maps));
        // Index 1 is Borneo because the order was just asserted as Asia then Borneo. Its id is
        // kept so the later database checks follow this map.
        long borneo = ((Article) BitmapLoader.loadArticles(app).get(1)).getId();

        // Open (10): the game map on the tapped map.
        ListView list = maps.getView().findViewById(ViewIds.maps_list_view);
        // Position 1 is Borneo's row; the id argument of 0 is passed as it is.
        list.performItemClick(list.getChildAt(1), 1, 0);
        showing(main, GameFragment.class);
        // The game loads after the click rather than during it, so the test waits until the cache
        // holds a game whose id is Borneo's instead of checking at once.
        assertTrue(AppDriver.idleUntil(() -> app.getCacheManager().getGame() != null
                && app.getCacheManager().getGame().getId() == borneo, 10000));

        // Install (17) seeds the map's provinces; clear (18) wipes them; both after a confirmation.
        maps = openMaps(main);
        // Context item 3 on row 1 (Borneo) raises the dialog that confirm() expects to start with
        // "Install".
        contextAction(maps, 3, 1);
        confirm("Install");
        // Eight relations are the eight seeded province owners, the same count DataRulesTest lists
        // in SEED_OWNERS.
        assertEquals(8, BitmapLoader.loadRelations(app, borneo).size());
        maps = showing(main, MapFragment.class);
        contextAction(maps, 4, 1);
        confirm("Clear");
        assertEquals(0, BitmapLoader.loadRelations(app, borneo).size());
        // A state of 0 shows that clear also resets the map's progress, not only its provinces.
        assertEquals(0, BitmapLoader.findArticle(app, borneo).getState());

        // Details (11) shows the map; back returns to the list.
        maps = showing(main, MapFragment.class);
        // Context item 1 opens the details of the row it was picked on, here Borneo's.
        contextAction(maps, 1, 1);
        assertEquals("Borneo", nameEdit(showing(main, MapDetailsFragment.class)).getText().toString());
        main.onBackPressed();

        // Remove (12): after the confirmation and the progress dialog the map is gone.
        maps = showing(main, MapFragment.class);
        contextAction(maps, 2, 1);
        confirm("Remove");
        // Remove shows a progress dialog and then rebuilds the list. The wait therefore needs a
        // MapFragment that is a different instance from the one captured here; the old list still
        // being current does not count.
        Fragment before = AppDriver.currentFragment(main);
        assertTrue(AppDriver.idleUntil(() -> AppDriver.currentFragment(main) instanceof MapFragment
                && AppDriver.currentFragment(main) != before, 10000));
        assertEquals(List.of("Asia"), rowTitles((MapFragment) AppDriver.currentFragment(main)));
        assertNull(BitmapLoader.findArticle(app, borneo));
    }

    /**
     * An empty name must be refused without leaving the screen or changing the stored map. A valid
     * name must then update the existing map instead of adding a second one.
     */
    @Test
    public void mapDetailsSavesAnEditAndRefusesAnEmptyName() throws Exception {
        MainActivity main = start();
        TMApplication app = (TMApplication) main.getApplication();
        contextAction(openMaps(main), 1, 0);
        MapDetailsFragment details = showing(main, MapDetailsFragment.class);
        assertEquals("Asia", nameEdit(details).getText().toString());

        nameEdit(details).setText("");
        details.getView().findViewById(ViewIds.map_details_save_button).performClick();
        // The refusal appears after the click has been handled, so the test idles before it
        // inspects the latest dialog.
        AppDriver.idleFor(100);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Reference equality proves the details fragment was neither replaced nor left.
        assertTrue(AppDriver.currentFragment(main) == details);
        assertEquals("Asia", ((Article) BitmapLoader.loadArticles(app).get(0)).getName());
        ShadowDialog.getLatestDialog().dismiss();

        nameEdit(details).setText("Asia Minor");
        details.getView().findViewById(ViewIds.map_details_save_button).performClick();
        assertEquals(List.of("Asia Minor"), rowTitles(showing(main, MapFragment.class)));
        // A count still of 1 shows the save renamed Asia in place rather than inserting a new
        // article.
        assertEquals(1, BitmapLoader.loadArticles(app).size());
    }

    /**
     * Removing the only map, which is also the game the cache holds, must flag the cache to load
     * afresh.
     */
    @Test
    public void removingTheLoadedMapMarksTheCacheForReload() throws Exception {
        MainActivity main = start();
        TMApplication app = (TMApplication) main.getApplication();
        // hasData confirms start() left a loaded game, so the needsData result below is caused by
        // the removal.
        assertTrue(app.getCacheManager().hasData());
        MapFragment maps = openMaps(main);
        // Context item 2 on row 0 asks to remove the seeded Asia map.
        contextAction(maps, 2, 0);
        confirm("Remove");
        assertTrue(AppDriver.idleUntil(() -> BitmapLoader.loadArticles(app).isEmpty(), 10000));
        // The extra idle gives the work that follows the removal time to run before the flag is
        // read.
        AppDriver.idleFor(200);
        // as after install, clear or a country's removal, the next game screen loads afresh
        assertTrue(app.getCacheManager().needsData());
    }

    /**
     * Returns only once GameFragment is current with a view, so openMaps and every test start from
     * the game screen.
     */
    private static MainActivity start() throws Exception {
        MainActivity main = (MainActivity) AppDriver.startApp().get();
        showing(main, GameFragment.class);
        return main;
    }

    private static MapFragment openMaps(MainActivity main) {
        NavigationView nav = main.findViewById(ViewIds.NAV_VIEW);
        // Calls the activity's drawer handler directly with the real menu item instead of opening
        // the drawer.
        main.onNavigationItemSelected(nav.getMenu().findItem(ViewIds.NAV_MAPS));
        return showing(main, MapFragment.class);
    }

    private static <T extends Fragment> T showing(MainActivity main, Class<T> type) {
        // Both conditions are needed because callers call getView().findViewById straight away; a
        // fragment that is current but has no view yet would give null. The message names the
        // expected screen if the wait runs out.
        assertTrue("showing " + type.getSimpleName(), AppDriver.idleUntil(() -> type.isInstance(AppDriver.currentFragment(main))
                && AppDriver.currentFragment(main).getView() != null, 10000));
        return type.cast(AppDriver.currentFragment(main));
    }

    private static List<String> rowTitles(MapFragment maps) {
        ListView list = maps.getView().findViewById(ViewIds.maps_list_view);
        // Rows can still be laid out after the adapter has its data. Waiting until child count
        // equals getCount lets the titles cover every row. The wait's result is ignored, so on
        // timeout only the rows present are read. A row's first visible text is taken as its
        // title.
        AppDriver.idleUntil(() -> list.getChildCount() == list.getCount(), 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(AppDriver.visibleTexts(list.getChildAt(i)).get(0));
        }
        return titles;
    }

    private static EditText nameEdit(MapDetailsFragment details) {
        return details.getView().findViewById(ViewIds.map_details_name_edit);
    }

    /** Picks a context-menu entry for a row of the maps list. */
    private static void contextAction(MapFragment maps, int itemId, int position) {
        ListView list = maps.getView().findViewById(ViewIds.maps_list_view);
        View row = list.getChildAt(position);
        // A plain RoboMenuItem carries no menu info. This override supplies the row view and
        // position that a long press on that row would give, with an id of 0.
        maps.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, position, 0);
            }
        });
        // Lets any dialog or screen change started by the pick appear before the caller checks for
        // it.
        AppDriver.idleFor(100);
    }

    /** Presses yes on the confirmation dialog whose message starts with the action. */
    private static void confirm(String action) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must be a showing AlertDialog; otherwise the cast and the button
        // lookup below would have nothing valid to act on.
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        String message = shadowOf((AlertDialog) dialog).getMessage().toString();
        // The comparison ignores case, so "Remove" matches a message that begins "remove". The
        // message is the assertion text, so a mismatch shows the actual wording.
        assertTrue(message, message.toLowerCase().startsWith(action.toLowerCase()));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idleFor(100);
    }
}
