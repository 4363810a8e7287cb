/*
 * Drives the game map through real touch events and checks the result in the model and in the
 * drawn texts. startOnGameMap boots the app, waits for GameFragment and its units, and fills the
 * shared fields main, map and game, so it must run before any helper. Every gesture goes through
 * touch, which builds a MotionEvent and dispatches it to the MapView. tapButton and tapProvince
 * work out where to touch from the buttons laid out by the last frame and from the view's
 * projection. assertFrame draws a frame through frame() and reads back the texts MapView wrote.
 */
package eu.valriza.game.asiamap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import app.track.DiplomaticState;
import app.track.MapProjection;
import app.track.MapRegion;
import app.track.MapView;
import widgets.MapButton;
import widgets.Tutorial;

/**
 * The game map MainActivity opens (GameFragment's MapView), driven by touches on
 * the view, and the tutorial tours offered in the drawer. Frames are drawn as the render thread
 * would, into a canvas that records the texts MapView writes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapJobsTest {

    private MainActivity main;
    private MapView map;
    private GameMap game;
    /**
     * Time of the current gesture's ACTION_DOWN; every later event of that gesture reuses it as
     * its down time.
     */
    private long downTime;

    @Test
    public void gameMapSelectsMarksSwitchesPanelsAndMovesTheView() throws Exception {
        startOnGameMap();
        // The labels are matched as substrings of the joined frame, so each needs only to appear
        // somewhere in it.
        assertFrame("Bangkok", "Hanoi", "Asia (Turn 0)", "| Map |", "Select", "Conquer", "Prev", "Next", "Mode A0", "Mode B1");
        // with no tour running, the tutorial's hidden Continue button leaves the province under it to the tap
        tapButton(MapButton.ID_TUTORIAL_NEXT);
        assertEquals(id("L_VN01"), map.getSelectedPolygon());
        // A second tap at the same point hits L_VN01 again, which clears the selection, as the
        // second Bangkok tap below shows, so the Select checks start with nothing selected.
        tapButton(MapButton.ID_TUTORIAL_NEXT);

        // Select: the province, its name, value and owner with its province count; the
        // neighbours are marked.
        tapProvince("L_TH03");
        assertEquals(id("L_TH03"), map.getSelectedPolygon());
        assertStates(MapView.ENTRY_TYPE_A, "L_TH03");
        assertStates(MapView.ENTRY_TYPE_D, "L_TH01", "L_TH24", "L_VN01");
        // State 0 is unmarked: a province beyond the neighbours, provinces of other countries and
        // the ocean region stay clear.
        assertStates(0, "L_TH16", "L_VN02", "L_LX01", "T_OC01");
        assertFrame("Bangkok (กรุงเทพมหานคร) | 40 | 100 | Thailand, Asia, South-Eastern Asia (4)");
        tapProvince("L_TH03");
        assertEquals(0, map.getSelectedPolygon());
        assertStates(0, "L_TH03", "L_TH01", "L_TH24", "L_VN01");
        // With nothing selected, the owner line ending in its province count is no longer drawn.
        assertFrame("!(4)");

        // Conquer: the province, the rest of its owner's, then the owner's relations.
        tapButton(MapButton.ID_MODE_CONQUER);
        tapProvince("L_TH03");
        assertStates(DiplomaticState.dsSelfA.getCode(), "L_TH03");
        assertStates(DiplomaticState.dsSelfB.getCode(), "L_TH01", "L_TH16", "L_TH24");
        // The other countries' provinces all get the owner's neutral relation, while the ocean
        // stays at 0.
        assertStates(DiplomaticState.dsNeutralSet.getCode(), "L_VN01", "L_VN02", "L_LX01");
        assertStates(0, "T_OC01");
        tapButton(MapButton.ID_MODE_SELECT);
        // Back in Select mode only the selected province keeps a mark; the conquer marks on the
        // rest are gone.
        assertStates(MapView.ENTRY_TYPE_A, "L_TH03");
        assertStates(0, "L_TH16", "L_VN02");

        // Status map, its all/selected switch and level; values; map and flag modes.
        tapButton(MapButton.ID_MAP);
        assertFrame("All | Status | 0.Level basic");
        tapButton(MapButton.ID_STATUS);
        // After the Status toggle the view holds the owner code of the selected province.
        assertEquals("L_TH", map.getPolygonCountryCodeSetMap());
        tapButton(MapButton.ID_LEVEL);
        assertFrame("Selected | Status | 1.Level advanced");
        tapButton(MapButton.ID_MAP);
        tapButton(MapButton.ID_VALUES);
        // The values panel shows the map's total value, which MapModelTest asserts is 165, and
        // hides the map, set and status panels.
        assertFrame("(165)", "!| Map |", "!| Set |", "!Status");
        tapButton(MapButton.ID_VALUES_NEXT);
        assertFrame("!(165)");
        tapButton(MapButton.ID_MAP_MODE);
        // Map mode A1 hides the Select panel and the title line.
        assertFrame("Mode A1", "!Select", "!Asia (Turn");
        tapButton(MapButton.ID_MAP_MODE);
        assertFrame("Select", "Vietnam");
        tapButton(MapButton.ID_FLAG_MODE);
        assertFrame("Mode B2", "!Vietnam", "Hanoi");

        // Turns: the seeded game is at turn 0, where both are refused; a game two turns in (a
        // restored saved game) can be stepped through up to its turn.
        tapButton(MapButton.ID_PREVIOUS);
        tapButton(MapButton.ID_NEXT);
        // At turn 0 neither Previous nor Next changes the turn.
        assertFrame("Asia (Turn 0)");
        game.setTurn(2);
        tapButton(MapButton.ID_NEXT);
        tapButton(MapButton.ID_NEXT);
        tapButton(MapButton.ID_NEXT);
        // Three Next taps go 0, 1, 2 and then stay at 2, so Next never passes the game's turn.
        assertFrame("Asia (Turn 2)");
        tapButton(MapButton.ID_PREVIOUS);
        assertFrame("Asia (Turn 1)");

        // Pan: a drag moves the map by its length; a tap then finds the province where it is now.
        float offsetX = map.offsetX;
        // The finger moves from 200 to 140 in two 30-pixel steps, and offsetX must drop by exactly
        // 60, so a drag is applied one to one at any scale.
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        touch(MotionEvent.ACTION_MOVE, 170, 200);
        touch(MotionEvent.ACTION_MOVE, 140, 200);
        touch(MotionEvent.ACTION_UP, 140, 200);
        assertEquals(offsetX - 60, map.offsetX, 0.01f);
        // A frame is drawn at the new offset before the tap, so the tap lands on the map as last
        // drawn.
        frame();
        tapProvince("L_TH24");
        assertEquals(id("L_TH24"), map.getSelectedPolygon());

        // Pinch zoom: the render thread applies it between frames, once the display has made
        // the surface. Robolectric's holder has none, so the display's holder takes its place: a
        // valid surface whose frames this test draws itself.
        ShadowSurfaceView.FakeSurfaceHolder display = new ShadowSurfaceView.FakeSurfaceHolder() {
            private final Surface surface = new Surface() {
                @Override
                public boolean isValid() {
                    return true;
                }
            };

            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        // The render thread's surfaceHolder is swapped by reflection, and the shadow holder's
        // callbacks are then told the surface exists, which starts the render thread on it.
        ReflectionHelpers.setField(ReflectionHelpers.getField(map, "renderThread"), "surfaceHolder", display);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(map)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(display);
        }
        try {
            float scale = map.getScale();
            pinch(180, 240, 300, 360, 420);
            // The spans grow from 180 to 420 pixels; idleUntil polls for up to 5000 ms until the
            // scale has grown by more than a fifth.
            assertTrue(AppDriver.idleUntil(() -> map.getScale() > scale * 1.2f, 5000));
            frame();
            // Tapping after the zoom checks that the hit test uses the new scale.
            tapProvince("L_VN01");
            assertEquals(id("L_VN01"), map.getSelectedPolygon());
            float zoomed = map.getScale();
            // The same spans in reverse bring the fingers together, so the scale must shrink.
            pinch(420, 360, 300, 240, 180);
            assertTrue(AppDriver.idleUntil(() -> map.getScale() < zoomed, 5000));
            frame();
            tapProvince("L_TH03");
            assertEquals(id("L_TH03"), map.getSelectedPolygon());
        } finally {
            // Every callback hears surfaceDestroyed even when an assertion fails, so the next
            // block starts from a destroyed surface.
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceDestroyed(display);
            }
        }

        // Back from the background the surface is made again and the render thread zooms again;
        // restoreView asking for a frame returns at once.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // Creating the surface again is what a return from the background does, and the pinch
            // below must zoom once more.
            callback.surfaceCreated(display);
        }
        try {
            float scale = map.getScale();
            pinch(180, 240, 300, 360, 420);
            assertTrue(AppDriver.idleUntil(() -> map.getScale() > scale * 1.2f, 5000));
            // restoreView runs on its own thread; if it waited for a frame that never comes, join
            // would time out and isAlive would stay true.
            Thread restore = new Thread(() -> map.restoreView(map.offsetX, map.offsetY, map.getScale(), map.panX, map.panY, 0, true));
            restore.start();
            restore.join(2000);
            assertFalse(restore.isAlive());
        } finally {
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceDestroyed(display);
            }
        }

        // An old map's view has no render thread; its setters still refresh the panel.
        MapView old = new MapView(main, main, game, "", 1, 0, 0, true, 1, 0, 0, "Asia", 0, MapButton.MAP_LEVEL_DEFAULT, MapButton.FLAG_LEVEL_PANEL, 0, 0, 0, 1, true);
        old.setModeFlagShow(MapButton.FLAG_LEVEL_LABELS, true);
    }

    @Test
    public void tutorialTourWalksItsStepsAndARunningTourRefusesAnother() throws Exception {
        startOnGameMap();
        NavigationView nav = main.findViewById(ViewIds.NAV_VIEW);
        // Choosing the drawer's tutorial item opens a picker dialog with the tours; the second
        // tour is clicked.
        main.onNavigationItemSelected(nav.getMenu().findItem(ViewIds.NAV_TUTORIAL));
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView tours = picker.getListView();
        assertEquals(2, tours.getAdapter().getCount());
        assertEquals("Conquering the provinces of a country", tours.getAdapter().getItem(1));
        tours.performItemClick(tours.getAdapter().getView(1, null, tours), 1, 1);
        // Idles for 100 ms so the main looper runs the click before the tour is read.
        AppDriver.idleFor(100);

        Tutorial tour = map.getActualTutorial();
        assertEquals(1, ((GameFragment) AppDriver.currentFragment(main)).getTutorialStatus());
        assertFrame("Step 1/5 Provinces of a country", "The Map button", "Continue");
        assertEquals(MapButton.ID_MAP, tour.getActiveButton());
        // During step 1 only the Map button and Continue accept touches; every other button is
        // disabled.
        for (Object item : map.items) {
            MapButton button = (MapButton) item;
            assertEquals(button.id == MapButton.ID_MAP || button.id == MapButton.ID_TUTORIAL_NEXT, button.enabled);
        }

        // Asking for a tour while one runs shows a message dialog instead of the picker; it is
        // dismissed so it does not stay over the map.
        main.onNavigationItemSelected(nav.getMenu().findItem(ViewIds.NAV_TUTORIAL));
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) refusal.findViewById(android.R.id.message)).getText().toString().contains("already in progress"));
        refusal.dismiss();

        for (int step = 2; step <= 5; step++) {
            tapButton(MapButton.ID_TUTORIAL_NEXT);
            assertFrame("Step " + step + "/5");
        }
        // The sixth Continue ends the five-step tour, after which buttons and province taps work
        // as normal.
        tapButton(MapButton.ID_TUTORIAL_NEXT);
        assertTrue(tour.isInactive());
        assertFrame("!Step");
        tapButton(MapButton.ID_MODE_CONQUER);
        tapProvince("L_TH03");
        assertStates(DiplomaticState.dsSelfA.getCode(), "L_TH03");
    }

    private void startOnGameMap() throws Exception {
        main = (MainActivity) AppDriver.startApp().get();
        TMApplication app = (TMApplication) main.getApplication();
        game = app.getCacheManager().getGame();
        // Loading runs in the background, so this waits up to 20000 ms for the game fragment and
        // the game's units.
        assertTrue(AppDriver.idleUntil(() -> AppDriver.currentFragment(main) instanceof GameFragment && game.getCityUnits().size() > 0, 20000));
        map = (MapView) AppDriver.currentFragment(main).getView();
    }

    /** Draws one frame and returns the texts drawn, joined by " | ". */
    private String frame() {
        List<String> drawn = new ArrayList<>();
        // The bitmap has the view's size, so text is drawn at the positions the view would use on
        // screen.
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
                super.drawText(text, x, y, paint);
            }
        });
        // The rewrite joins a bracketed item to the text before it, so "Asia" then "(4)" read as
        // "Asia (4)".
        return String.join(" | ", drawn).replace(" | (", " (");
    }

    /** Draws a frame and checks it shows each text, or does not show one given as "!text". */
    private void assertFrame(String... texts) {
        String drawn = frame();
        for (String text : texts) {
            boolean absent = text.startsWith("!");
            // The message carries the whole frame, which shows what was drawn when a text is
            // missing.
            assertEquals(text + " in " + drawn, !absent, drawn.contains(absent ? text.substring(1) : text));
        }
    }

    /**
     * The location id of a region, the value getSelectedPolygon reports.
     */
    private long id(String key) {
        return game.getRegionByCode(key).getLocation().getId();
    }

    private void assertStates(int state, String... keys) {
        for (String key : keys) {
            // The region key is the message, naming the province whose state is wrong.
            assertEquals(key, state, game.getRegionByCode(key).getState());
        }
    }

    /**
     * Taps the province at its point nearest the view's pan point (a rectangle's box less a
     * margin), projected as the view draws it.
     */
    private void tapProvince(String key) {
        MapRegion region = game.getRegionByCode(key);
        // Used only for its coordinate conversions, which take offset, scale and pan as arguments.
        MapProjection projection = new MapProjection(main, 0, 0);
        float mapX = projection.toMapCoordinate(map.panX, map.offsetX, map.getScale(), map.panX);
        float mapY = projection.toMapCoordinate(map.panY, map.offsetY, map.getScale(), map.panY);
        float halfWidth = region.getBounds().width / 2 - 10;
        float halfHeight = region.getBounds().height / 2 - 10;
        // The bounds x and y act as the centre: with x 500, width 220 and the pan point at map x
        // 300, halfWidth is 100 and the tap goes to 400, 10 inside the box's edge.
        mapX = Math.max(region.getBounds().x - halfWidth, Math.min(region.getBounds().x + halfWidth, mapX));
        mapY = Math.max(region.getBounds().y - halfHeight, Math.min(region.getBounds().y + halfHeight, mapY));
        float x = projection.toScreenCoordinate(mapX, map.offsetX, map.getScale(), map.panX);
        float y = projection.toScreenCoordinate(mapY, map.offsetY, map.getScale(), map.panY);
        // Fails when the chosen point falls outside the view, so a province that has scrolled away
        // is reported rather than missed.
        assertTrue(key + " on screen at " + x + "," + y, x > 0 && x < map.getWidth() && y > 0 && y < map.getHeight());
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Taps the middle of the button, after a frame has laid the panel out. */
    private void tapButton(int id) {
        frame();
        for (Object item : map.items) {
            MapButton button = (MapButton) item;
            if (button.id == id) {
                float x = (button.left + button.right) / 2;
                float y = (button.top + button.bottom) / 2;
                touch(MotionEvent.ACTION_DOWN, x, y);
                touch(MotionEvent.ACTION_UP, x, y);
                return;
            }
        }
        // A button absent from the panel's items ends the test here.
        throw new AssertionError("no button " + id);
    }

    /** Two fingers on a horizontal line, spread to each span in turn. */
    private void pinch(float... spans) {
        float cx = 200;
        float cy = 250;
        // With the centre at x 200, a span of 180 puts the fingers at 110 and 290, and the final
        // 420 puts them at -10 and 410.
        touch(MotionEvent.ACTION_DOWN, cx - spans[0] / 2, cy);
        // Pointer index 1 is shifted into the action, so the second finger is the one that goes
        // down and later up.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - spans[0] / 2, cy, cx + spans[0] / 2, cy);
        for (float span : spans) {
            touch(MotionEvent.ACTION_MOVE, cx - span / 2, cy, cx + span / 2, cy);
        }
        float last = spans[spans.length - 1];
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - last / 2, cy, cx + last / 2, cy);
        touch(MotionEvent.ACTION_UP, cx - last / 2, cy);
    }

    private void touch(int action, float... xy) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        // The xy values come in pairs, one pair per pointer, and pointer ids run from 0 in the
        // same order.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // No meta state or buttons, precision 1 on both axes, device 0, no edge flags, touchscreen
        // source, no flags.
        MotionEvent event = MotionEvent.obtain(downTime, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        map.dispatchTouchEvent(event);
        // The event returns to MotionEvent's pool once the view has handled it.
        event.recycle();
    }
}
