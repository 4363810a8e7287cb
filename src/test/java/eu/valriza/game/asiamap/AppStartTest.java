/*
 * Starts the app through AppDriver and checks where the start ends: the game map with its data
 * loaded, the splash's last progress texts and the drawer's entries. It also prints the screen's
 * texts and saves a PNG of the screen. The two splash tests instead build a database, break it
 * with one SQL statement and start SplashActivity directly. They expect an error message and a
 * skip button rather than a new activity. NATIVE graphics mode gives real drawing, which the
 * screenshot needs.
 */
package eu.valriza.game.asiamap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The README's start command: the launcher splash with consent, database creation and
 * map load, then MainActivity on the game map. Prints the screen's texts and writes a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void startsOnTheGameMapWithTheDrawer() throws Exception {
        Activity activity = AppDriver.startApp().get();
        assertTrue(activity instanceof MainActivity);
        MainActivity main = (MainActivity) activity;
        TMApplication app = (TMApplication) main.getApplication();
        // Waiting also for city units makes sure the game cache is filled, not only that the
        // fragment is shown.
        assertTrue(AppDriver.idleUntil(() -> AppDriver.currentFragment(main) instanceof GameFragment
                && app.getCacheManager().getGame().getCityUnits().size() > 0, 20000));
        assertEquals(8, app.getCacheManager().getGame().getRegions().size());
        // The full load gave each lane the distances to its neighbours: Thailand has two.
        assertEquals(2, app.getCacheManager().getGame().findLane("L_TH").getItems().size());
        // The splash reported the load's progress text and percent.
        List<String> splash = AppDriver.visibleTexts(AppDriver.launcher.getWindow().getDecorView());
        // The splash's texts are read from the launcher activity AppDriver kept. The list itself
        // is the failure message, so a mismatch shows what was on screen.
        assertTrue(splash.toString(), splash.contains("100%") && splash.contains(main.getString(StringIds.loadingText)));

        Menu drawer = ((NavigationView) main.findViewById(ViewIds.NAV_VIEW)).getMenu();
        assertTrue(drawer.findItem(ViewIds.NAV_MAPS).isVisible());
        assertTrue(drawer.findItem(ViewIds.NAV_COUNTRIES).isVisible());
        assertFalse(drawer.findItem(ViewIds.NAV_ABOUT).isVisible());

        View root = main.getWindow().getDecorView();
        List<String> texts = AppDriver.visibleTexts(root);
        System.out.println("Screen " + main.getClass().getSimpleName() + " / " + AppDriver.currentFragment(main).getClass().getSimpleName());
        for (String text : texts) {
            System.out.println("  " + text);
        }
        // The path is relative to the working directory the tests run in.
        File png = new File("target/start-screen.png");
        writeScreenshot(root, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    @Test
    public void splashShowsAFailedRegionLookup() {
        // Dropping the maps table makes the region lookup fail with the database's own "no such
        // table" message.
        assertTrue(splashOn("DROP TABLE maps").contains("no such table: maps"));
    }

    @Test
    public void splashShowsAFailedMapLoadInsteadOfOpeningTheGame() {
        // Removing the country row L_TH makes the map load fail, and the splash's message then
        // starts with "doInBackground=".
        assertTrue(splashOn("DELETE FROM countries WHERE code = 'L_TH'").startsWith("doInBackground="));
    }

    /**
     * A second start on a database that lacks what the load needs: the splash shows the error and
     * its skip button, and opens nothing by itself. Returns the error text.
     */
    private static String splashOn(String sql) {
        // The application comes from AppDriver.application, so the lifecycle owner is reset before
        // it is created, as in startApp.
        TMApplication app = AppDriver.application();
        app.initDatabase(app, null, null);
        app.createDatabase(null);
        app.getDatabase().execSQL(sql);
        // Without startApp, the lifecycle-process provider is set up here by hand before the
        // splash is built.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TextView message = splash.findViewById(ViewIds.messageText);
        assertTrue(AppDriver.idleUntil(message::isShown, 20000));
        assertTrue(splash.findViewById(ViewIds.skipButton).isShown());
        // A null next activity shows the splash waited for its skip button instead of moving on.
        assertNull(shadowOf(app).getNextStartedActivity());
        return message.getText().toString();
    }

    /**
     * Draws the window and then, as the display composes a surface over its hole, the content of
     * each SurfaceView at its place.
     */
    private static void writeScreenshot(View root, File file) throws Exception {
        // The root must already be laid out, since a zero width or height makes
        // Bitmap.createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        drawSurfaces(root, canvas);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void drawSurfaces(View view, Canvas canvas) {
        if (view instanceof SurfaceView && view.isShown()) {
            int[] at = new int[2];
            // getLocationInWindow gives the surface's place relative to the window, which matches
            // the canvas origin at the decor view.
            view.getLocationInWindow(at);
            // save and restore keep the shift and clip of one surface from reaching the next one
            // drawn.
            canvas.save();
            canvas.translate(at[0], at[1]);
            canvas.clipRect(0, 0, view.getWidth(), view.getHeight());
            view.draw(canvas);
            canvas.restore();
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                drawSurfaces(group.getChildAt(i), canvas);
            }
        }
    }
}
