/*
 * Static steps the Lists tests share: starting the app and waiting for the game map, switching
 * screens through the drawer, tapping, reading texts and centre pixels, picking context-menu
 * entries and reading refusal alerts. Each step that triggers UI work idles afterwards through
 * AppDriver, so callers can assert right after the call.
 */
package eu.valriza.game.asiamap;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import com.google.android.material.navigation.NavigationView;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Steps the Lists tests share. */
final class ListsDriver {

    /**
     * Not instantiable; all steps are static.
     */
    private ListsDriver() {
    }

    /** Starts the app on the game map. */
    static ActivityController<? extends Activity> start() throws Exception {
        ActivityController<? extends Activity> controller = AppDriver.startApp();
        MainActivity main = (MainActivity) controller.get();
        // Waits up to 20 s for the game map, so every test begins on the same screen.
        assertTrue(AppDriver.idleUntil(() -> AppDriver.currentFragment(main) instanceof GameFragment, 20000));
        return controller;
    }

    /** Picks the drawer item; returns the view of the screen shown, of the given class. */
    static View open(MainActivity main, int navItem, Class<?> screen) {
        NavigationView nav = main.findViewById(ViewIds.NAV_VIEW);
        // Calls the activity's navigation handler directly instead of tapping the drawer, then
        // idles 300 ms for the fragment change.
        main.onNavigationItemSelected(nav.getMenu().findItem(navItem));
        AppDriver.idleFor(300);
        return shown(main, screen);
    }

    /** The view of the current screen, which must be of the given class. */
    static View shown(MainActivity main, Class<?> screen) {
        // Fails the test if the current fragment is of another class, so callers can rely on that
        // screen's view ids.
        assertTrue(screen.isInstance(AppDriver.currentFragment(main)));
        return AppDriver.currentFragment(main).getView();
    }

    /** Taps the view and lets the app answer. */
    static void tap(View root, int id) {
        root.findViewById(id).performClick();
        // The 200 ms idle lets click handlers and posted work run before the caller asserts.
        AppDriver.idleFor(200);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Centre pixel of the shown bitmap, 0 for none. */
    static int centre(ImageView view) {
        // Returns 0 when there is no drawable or it is not a BitmapDrawable, and a caller
        // comparing the result with a colour reads that as no match.
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return 0;
        }
        return centre(((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    static int centre(Bitmap bitmap) {
        // For a 40 by 30 bitmap this reads pixel (20, 15).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** Long-presses the row at the position and picks the entry of the menu shown. */
    static void pickFromContextMenu(ListView list, int position, String entry) {
        list.setSelection(position);
        AppDriver.idleFor(50);
        // The child is taken relative to the first visible row, and the long press must report
        // that it was handled.
        assertTrue(list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Entries are matched by the string value of each adapter item.
            if (String.valueOf(items.getAdapter().getItem(i)).equals(entry)) {
                items.performItemClick(items.getChildAt(i), i, i);
                AppDriver.idleFor(300);
                return;
            }
        }
        // Fails the test when the menu has no entry with that text.
        throw new AssertionError("no menu entry " + entry);
    }

    /** Presses the button; returns the message of the alert it shows, and closes it. */
    static String refusal(View root, int button) {
        tap(root, button);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // The alert must be showing; it is dismissed after reading so that the next dialog becomes
        // the latest one.
        assertTrue(alert.isShowing());
        String message = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
        alert.dismiss();
        return message;
    }
}
