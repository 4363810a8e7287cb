/*
 * One test walks MainActivity through its restart state, the storage-access default and
 * DialogFactory's buttons in order; each check relies on preferences the step before wrote.
 * Preferences are read through AppPreferences, or as raw SharedPreferences under PREFERENCES_NAME
 * where a key is forced or read without a wrapper. drawer() and show() reset ShadowAlertDialog
 * first, so the dialog they return is the one the action opened and not one left by an earlier
 * step.
 */
package eu.valriza.game.asiamap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import settings.AppPreferences;

/**
 * The rules of the utilities MainActivity rests on: the restart state StatusReporter stores and
 * MainActivity reads on stop, the storage-access default, and DialogFactory's buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoShellRulesTest {

    @Test
    public void restartStateStorageAccessAndDialogButtons() throws Exception {
        ActivityController<? extends Activity> controller = AppDriver.startApp();
        MainActivity main = (MainActivity) controller.get();
        Application app = main.getApplication();
        AppPreferences preferences = new AppPreferences(app);
        assertTrue(AppDriver.idleUntil(() -> AppDriver.currentFragment(main) instanceof GameFragment, 20000));

        // running 1, stopped 0; a restart request (2) is kept when the activity stops
        assertEquals(1, preferences.getInt(AppPreferences.KEY_RESTART_ACTION));
        // Stopping writes 0, and resuming writes 1 again.
        controller.pause().stop();
        assertEquals(0, preferences.getInt(AppPreferences.KEY_RESTART_ACTION));
        controller.restart().start().resume();
        AppDriver.idleFor(100);
        assertEquals(1, preferences.getInt(AppPreferences.KEY_RESTART_ACTION));
        // Message 100 starts SplashActivity with FLAG_ACTIVITY_CLEAR_TASK and stores 2. The stop
        // that follows keeps 2 instead of writing 0.
        main.handler.sendEmptyMessage(100);
        AppDriver.idleFor(100);
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(2, preferences.getInt(AppPreferences.KEY_RESTART_ACTION));
        controller.pause().stop();
        assertEquals(2, preferences.getInt(AppPreferences.KEY_RESTART_ACTION));
        controller.restart().start().resume();
        AppDriver.idleFor(100);

        // Backup needs storage access, true while never stored; No closes the dialog and lets
        // the next one open
        AlertDialog backup = drawer(main, ViewIds.NAV_BACKUP);
        assertTrue(backup.isShowing());
        assertEquals(main.getString(StringIds.BACKUP), shadowOf(backup).getTitle().toString());
        // The backup dialog hides its neutral button.
        assertEquals(View.GONE, backup.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        backup.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idleFor(100);
        assertFalse(backup.isShowing());
        // No starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        AlertDialog again = drawer(main, ViewIds.NAV_BACKUP);
        // Each pick builds a new dialog rather than showing the closed one again.
        assertNotSame(backup, again);
        assertTrue(again.isShowing());
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idleFor(100);
        // commit() writes synchronously, so the next dialog already sees storage access as false
        // and shows PERMISSIONS_MISSING.
        app.getSharedPreferences(AppPreferences.PREFERENCES_NAME, 0).edit().putBoolean(AppPreferences.KEY_STORAGE_ACCESS, false).commit();
        AlertDialog missing = drawer(main, ViewIds.NAV_BACKUP);
        assertEquals(main.getString(StringIds.PERMISSIONS_MISSING), shadowOf(missing).getMessage().toString());

        // the acceptance question: neutral (Details) shares, positive stores the acceptance,
        // negative ends the activity
        AlertDialog details = show(main, 51);
        details.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppDriver.idleFor(100);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(main.getString(StringIds.SHARE_VIA), chooser.getStringExtra(Intent.EXTRA_TITLE));
        show(main, 51).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idleFor(100);
        // The positive button stores a "dtAcceptance" time above 0 and leaves the activity
        // running.
        assertTrue(app.getSharedPreferences(AppPreferences.PREFERENCES_NAME, 0).getLong("dtAcceptance", 0) > 0);
        assertFalse(main.isFinishing());
        show(main, 51).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idleFor(100);
        assertTrue(main.isFinishing());
    }

    /** Picks a drawer entry and returns the dialog it shows. */
    private static AlertDialog drawer(MainActivity main, int navId) {
        ShadowAlertDialog.reset();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(ViewIds.NAV_VIEW)).getMenu().findItem(navId));
        AppDriver.idleFor(100);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Opens MainActivity's message dialog of this type and returns it. */
    private static AlertDialog show(MainActivity main, int type) {
        ShadowAlertDialog.reset();
        // showMessageDialog is called with null as its second argument, and the new dialog is the
        // latest alert after the reset.
        main.showMessageDialog(type, null);
        AppDriver.idleFor(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }
}
