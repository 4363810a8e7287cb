/*
 * Robolectric tests that drive MainActivity through AppDriver and check which fragment is on
 * screen, how many toasts were shown and whether the activity is finishing. Every test must call
 * start() first, because it fills the shared controller and main fields and waits for the first
 * game screen. Each helper acts and then idles the main looper, so posted messages and fragment
 * changes have run before the next assertion reads them.
 */
package eu.valriza.game.asiamap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import model.Country;
import settings.AppPreferences;
import util.BitmapLoader;
import util.DateFormats;

/**
 * Back walking the screens as MainActivity.handleBackNavigation says (a second press within a
 * second exits, rotation and pause/resume bring back the same screen), the back branches, and the
 * drawer and options-menu gate.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Drawer entries the gate test expects to be all visible after a normal start and all hidden
     * after the restart with ads disallowed; NAV_ABOUT and NAV_DEBUG are checked on their own
     * because they follow other rules.
     */
    private static final int[] GATED_NAV = {ViewIds.NAV_MAPS, ViewIds.NAV_COUNTRIES, ViewIds.NAV_CITIES,
            ViewIds.NAV_BACKUP, ViewIds.NAV_RESTORE_FILE, ViewIds.NAV_RESTORE, ViewIds.NAV_SCORES,
            ViewIds.NAV_HELP, ViewIds.NAV_CONSENT};
    /**
     * Toolbar option items that follow the same gate as GATED_NAV.
     */
    private static final int[] ACTIONS = {ViewIds.ACTION_HELP, ViewIds.ACTION_SHARE, ViewIds.ACTION_SCORES,
            ViewIds.ACTION_COUNTRIES, ViewIds.ACTION_CITIES, ViewIds.ACTION_MAPS, ViewIds.ACTION_BACKUP,
            ViewIds.ACTION_RESTORE_FILE, ViewIds.ACTION_RESTORE, ViewIds.ACTION_CONSENT};

    /**
     * Null until start() runs; JUnit builds a new test instance for each test method, so no state
     * carries over between tests.
     */
    private ActivityController<?> controller;
    private MainActivity main;


    private void start() throws Exception {
        controller = AppDriver.startApp();
        main = (MainActivity) controller.get();
        // The test fails here if no GameFragment shows within 20000 ms.
        assertTrue(AppDriver.idleUntil(() -> AppDriver.currentFragment(main) instanceof GameFragment, 20000));
    }

    private Menu drawerMenu() {
        return ((NavigationView) main.findViewById(ViewIds.NAV_VIEW)).getMenu();
    }

    private Menu optionsMenu() {
        // The menu is rebuilt only after it is invalidated and the looper runs, so reading it
        // without this would return stale visibility.
        main.invalidateOptionsMenu();
        AppDriver.idleFor(100);
        return ((Toolbar) main.findViewById(ViewIds.TOOLBAR)).getMenu();
    }

    private void drawer(int id) {
        // Calls the activity's listener directly with the drawer's own MenuItem instead of tapping
        // the item; an id missing from the menu would pass null.
        main.onNavigationItemSelected(drawerMenu().findItem(id));
        AppDriver.idleFor(100);
    }

    private void back() {
        // onBackPressed is called directly, and the idle afterwards lets any fragment change
        // commit before shown() reads it.
        main.onBackPressed();
        AppDriver.idleFor(100);
    }

    private void pauseResume() {
        controller.pause().resume();
        AppDriver.idleFor(200);
    }

    /** The screen's fragment, which must also be what the window shows. */
    private Fragment shown() {
        Fragment fragment = AppDriver.currentFragment(main);
        // The view must exist and be shown, so a fragment that is current but detached or hidden
        // fails here rather than passing on its type alone.
        assertTrue("no screen shown", fragment != null && fragment.getView() != null && fragment.getView().isShown());
        return fragment;
    }

    @Test
    public void backWalksToTheMapsListAndASecondPressExits() throws Exception {
        start();
        // Rotates to landscape first, so every later check runs after a configuration change.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        AppDriver.idleFor(200);
        assertTrue(shown() instanceof GameFragment);

        drawer(ViewIds.NAV_HELP);
        assertTrue(shown() instanceof HelpFragment);
        back();
        // Back from Help lands on the maps list, not the game, and counts no exit press, so no
        // toast.
        assertTrue(shown() instanceof MapFragment);
        assertEquals(0, ShadowToast.shownToastCount());
        pauseResume();
        assertTrue(shown() instanceof MapFragment);

        // First press on the maps list only warns; the activity keeps running.
        back();
        assertEquals(main.getString(StringIds.PRESS_ONE_MORE_TO_EXIT), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // 1100 ms is more than the one-second window, so the next press starts a new count: a
        // second toast, still not finishing.
        AppDriver.idleFor(1100);
        back();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        // No idle before this press, so it falls inside the window and the activity finishes.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backClosesTheDrawerThenFollowsTheScreenOrder() throws Exception {
        start();
        TMApplication app = (TMApplication) main.getApplication();
        DrawerLayout drawerLayout = main.findViewById(ViewIds.DRAWER_LAYOUT);
        // Opened without animation so the drawer is fully open at once.
        drawerLayout.openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        // the drawer slides shut on the frames drawn during the next second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // computeScroll advances the drawer's settling, so its open state matches where it ended
        // after the slide.
        drawerLayout.computeScroll();
        AppDriver.idleFor(50);
        assertFalse(drawerLayout.isDrawerOpen(GravityCompat.START));
        assertTrue(shown() instanceof GameFragment);

        // countries list (1) -> editor (2) -> the country's own map (31), as those screens ask
        Country country = BitmapLoader.findCountryByCode(app, "L_TH");
        drawer(ViewIds.NAV_COUNTRIES);
        // Each message runs on the next idle; the 100 ms and 300 ms pauses let one screen change
        // finish before the next starts.
        main.handler.obtainMessage(21, country).sendToTarget();
        AppDriver.idleFor(100);
        main.handler.obtainMessage(19, country).sendToTarget();
        AppDriver.idleFor(300);
        // Back undoes the screens in reverse: editor, then list, then the maps list, with no toast
        // on the way.
        back();
        assertTrue(shown() instanceof MapEditFragment);
        back();
        assertTrue(shown() instanceof ItemListFragment);
        back();
        assertTrue(shown() instanceof MapFragment);
        assertEquals(0, ShadowToast.shownToastCount());
        // coming from the list 1, back shows it again and the press counts towards the exit
        back();
        assertTrue(shown() instanceof ItemListFragment);
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
    }

    @Test
    public void drawerAndMenuShowWhatTheGateAllows() throws Exception {
        start();
        TMApplication app = (TMApplication) main.getApplication();
        // Right after start, About and Debug are hidden while every gated entry shows.
        assertFalse(drawerMenu().findItem(ViewIds.NAV_ABOUT).isVisible());
        assertFalse(drawerMenu().findItem(ViewIds.NAV_DEBUG).isVisible());
        for (int id : GATED_NAV) {
            assertTrue(drawerMenu().findItem(id).isVisible());
        }
        Menu options = optionsMenu();
        for (int id : ACTIONS) {
            assertTrue(options.findItem(id).isVisible());
        }

        // Share logs an event; back from the share sheet the debug entry shows, for 150 s
        shadowOf(main).clickMenuItem(ViewIds.ACTION_SHARE);
        pauseResume();
        assertTrue(drawerMenu().findItem(ViewIds.NAV_DEBUG).isVisible());
        // Moves the debug-menu time 151000 ms into the past, one second beyond the 150 s window,
        // so the next resume hides Debug again.
        new AppPreferences(main).putLong(AppPreferences.KEY_DEBUG_MENU_TIME, DateFormats.now() - 151000);
        pauseResume();
        assertFalse(drawerMenu().findItem(ViewIds.NAV_DEBUG).isVisible());

        // the splash has not finished loading (as in a new process): only About, and back shows it
        app.setAdsAllowed(false);
        // A full stop and restart runs instead of pause and resume, and the drawer and options
        // menu are read again only after it.
        controller.pause().stop().restart().start().resume();
        AppDriver.idleFor(200);
        assertTrue(drawerMenu().findItem(ViewIds.NAV_ABOUT).isVisible());
        for (int id : GATED_NAV) {
            assertFalse(drawerMenu().findItem(id).isVisible());
        }
        options = optionsMenu();
        for (int id : ACTIONS) {
            assertFalse(options.findItem(id).isVisible());
        }
        // With the gate closed, back shows About and counts as the first exit press, hence one
        // toast.
        back();
        assertTrue(shown() instanceof AboutFragment);
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
