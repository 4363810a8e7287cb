/*
 * Checks the read-only screens and the debug screen by driving MainActivity through its drawer
 * after a full start. started() waits until the game's city units are loaded, so the figures shown
 * match the seed. open() picks a drawer entry, waits for the given fragment and reads the shared
 * screen_text_content view, so each screen is compared as a single string. The about check
 * rebuilds MainActivity without the splash to reach a drawer that offers only About. The debug
 * check shows Share enabling the debug entry, stored as a time in AppPreferences, and the debug
 * screen's tappable layouts changing what the logger shows.
 */
package eu.valriza.game.asiamap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import settings.AppPreferences;
import util.DateFormats;

/**
 * The stats, scores, help and about screens, and the debug screen after Share.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    /**
     * Stats and Scores are checked against each other: the per-country scores must add up to the
     * total value Stats shows.
     */
    @Test
    public void statsScoresHelpAndAboutShowWhatTheAppHolds() throws Exception {
        ActivityController<? extends Activity> controller = AppDriver.startApp();
        MainActivity main = started(controller);

        String stats = open(main, ViewIds.NAV_STATS, StatsFragment.class);
        assertTrue(stats, stats.startsWith("Statistics"));
        // The fresh seed's figures: four countries, eight cities, one map and eight installed
        // provinces.
        assertTrue(stats, stats.contains("Countries: 4\nCities: 8\nMaps: 1\nProvinces on the map: 8\n"));

        // One line per country that plays (the ocean does not), with its seeded provinces; the
        // scores add up to the map's total value that Stats shows.
        String scores = open(main, ViewIds.NAV_SCORES, ScoreFragment.class);
        // Multiline mode matches each "name: value (provinces: n)" line on its own. Group 1 is the
        // name, group 2 the score and group 3 the province count. For example, "Thailand: 12
        // (provinces: 4)" adds "Thailand=4 " and 12 to the sum.
        Matcher line = Pattern.compile("(?m)^(\\w[^:\\n]*): (\\d+) \\(provinces: (\\d+)\\)$").matcher(scores);
        StringBuilder provinces = new StringBuilder();
        int sum = 0;
        while (line.find()) {
            // Only the part of the name before any comma is kept.
            provinces.append(line.group(1).split(",")[0]).append('=').append(line.group(3)).append(' ');
            sum += Integer.parseInt(line.group(2));
        }
        assertEquals(scores, "Thailand=4 Vietnam=2 Neutral lands=1 ", provinces.toString());
        assertTrue(sum > 0);
        assertTrue(stats, stats.contains("Total value: " + sum + "\n"));

        String help = open(main, ViewIds.NAV_HELP, HelpFragment.class);
        // The help screen is its title, a blank line, then its text.
        assertEquals(main.getString(StringIds.helpTitle) + "\n\n" + main.getString(StringIds.helpText), help);

        // About is the drawer's only entry while the data is not loaded: the system brings back
        // MainActivity in a new process, where the splash has not run.
        controller.pause().stop().destroy();
        ((TMApplication) main.getApplication()).setAdsAllowed(false);
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu drawer = navMenu(restored);
        assertTrue(drawer.findItem(ViewIds.NAV_ABOUT).isVisible());
        assertFalse(drawer.findItem(ViewIds.NAV_MAPS).isVisible());
        String about = open(restored, ViewIds.NAV_ABOUT, AboutFragment.class);
        // The version comes from the package manager, so the expected text follows whatever
        // version the build carries; the next check makes sure it is not empty.
        String version = restored.getPackageManager().getPackageInfo(restored.getPackageName(), 0).versionName;
        assertEquals("About\n\nAsia Map\nVersion " + version + "\n\n" + restored.getString(StringIds.aboutText), about);
        assertFalse(version.isEmpty());
    }

    @Test
    public void debugEntryAfterShareShowsTheLoggerAndSendsItsMessages() throws Exception {
        ActivityController<? extends Activity> controller = AppDriver.startApp();
        MainActivity main = started(controller);
        TMApplication app = (TMApplication) main.getApplication();
        // Before Share the debug entry is hidden.
        assertFalse(navMenu(main).findItem(ViewIds.NAV_DEBUG).isVisible());

        shadowOf(main).clickMenuItem(ViewIds.ACTION_SHARE);
        Intent share = shadowOf((Application) app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Share starts an ACTION_SEND activity, and by then the logger already holds events.
        assertTrue(app.getLogger().hasEvents());
        // back from the share sheet
        controller.pause().resume();
        AppDriver.idleFor(200);
        assertTrue(navMenu(main).findItem(ViewIds.NAV_DEBUG).isVisible());

        main.onNavigationItemSelected(navMenu(main).findItem(ViewIds.NAV_DEBUG));
        AppDriver.idleUntil(() -> AppDriver.currentFragment(main) instanceof DebugFragment, 2000);
        assertTrue(AppDriver.currentFragment(main) instanceof DebugFragment);
        // the start-up's ad and consent messages, all levels
        assertTrue(text(main, ViewIds.debug_level_name_text).contains("$TECH"));
        // After start-up the debug screen shows level 0, and its text includes "$TECH".
        assertEquals("Level0", text(main, ViewIds.debug_level_text));

        tap(main, ViewIds.debug_reset_layout);
        // Reset empties the logger and the text shown.
        assertFalse(app.getLogger().hasEvents());
        assertEquals("", text(main, ViewIds.debug_level_name_text));
        String start = DateFormats.format(app.getLogger().getStartTime(), "yyyy-MM-dd HH:mm:ss");
        // The start time survives the reset; the last time reads as the format of 0, since no
        // event has been logged since.
        assertEquals("Start=" + start + " last=" + DateFormats.format(0, "HH:mm:ss"), text(main, ViewIds.debug_times_text));

        // 108: MainActivity shows the consent form again, which logs at level 4
        tap(main, ViewIds.debug_log_layout);
        tap(main, ViewIds.debug_refresh_layout);
        String consent = text(main, ViewIds.debug_level_name_text);
        assertTrue(consent, consent.contains("showConsetInformationDialog=START"));
        assertFalse(consent.contains("ONCREATE START"));
        String last = DateFormats.format(app.getLogger().getLastTime(), "HH:mm:ss");
        assertEquals("Start=" + start + " last=" + last, text(main, ViewIds.debug_times_text));

        // levels 1 (banner ads) to 4 (statistics); the consent messages are level 4
        for (int level = 1; level <= 4; level++) {
            tap(main, ViewIds.debug_level_layout);
            assertEquals("Level" + level, text(main, ViewIds.debug_level_text));
            assertEquals(level == 4, text(main, ViewIds.debug_level_name_text).contains("showConsetInformationDialog=START"));
        }
        tap(main, ViewIds.debug_level_layout);
        assertEquals("Level0", text(main, ViewIds.debug_level_text));

        // 113: MainActivity sets up the ads again
        tap(main, ViewIds.debug_backup_layout);
        tap(main, ViewIds.debug_refresh_layout);
        assertTrue(text(main, ViewIds.debug_level_name_text).contains("ONCREATE START"));
        // 109 + 110, 107, 103 + 106: MainActivity reloads its controls without an error dialog
        tap(main, ViewIds.debug_stars_auto_layout);
        tap(main, ViewIds.debug_xml_layout);
        tap(main, ViewIds.debug_stars_layout);
        // A null latest alert dialog shows that none of the three taps raised an error dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(AppDriver.currentFragment(main) instanceof DebugFragment);

        // 150 s after Share the entry is gone the next time the drawer is built
        new AppPreferences(app).putLong(AppPreferences.KEY_DEBUG_MENU_TIME, DateFormats.now() - 151000L);
        controller.pause().stop().restart().start().resume();
        AppDriver.idleFor(200);
        assertFalse(navMenu(main).findItem(ViewIds.NAV_DEBUG).isVisible());
    }

    /** The MainActivity the app started, once the game map has loaded. */
    private static MainActivity started(ActivityController<? extends Activity> controller) {
        MainActivity main = (MainActivity) controller.get();
        TMApplication app = (TMApplication) main.getApplication();
        assertTrue(AppDriver.idleUntil(() -> AppDriver.currentFragment(main) instanceof GameFragment
                && app.getCacheManager().getGame().getCityUnits().size() > 0, 20000));
        return main;
    }

    private static Menu navMenu(MainActivity main) {
        return ((NavigationView) main.findViewById(ViewIds.NAV_VIEW)).getMenu();
    }

    /** Picks the drawer entry and returns the text of the screen it opens. */
    private static String open(MainActivity main, int navId, Class<?> screen) {
        // Goes through the activity's drawer handler and then reads the text view that every info
        // screen shares.
        main.onNavigationItemSelected(navMenu(main).findItem(navId));
        assertTrue(AppDriver.idleUntil(() -> screen.isInstance(AppDriver.currentFragment(main)), 2000));
        return text(main, ViewIds.screen_text_content);
    }

    private static String text(MainActivity main, int id) {
        // The cast assumes the id names a TextView in the current layout.
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static void tap(MainActivity main, int id) {
        // The short idle lets the click's effect reach the views before the caller reads them.
        main.findViewById(id).performClick();
        AppDriver.idleFor(50);
    }
}
