/*
 * Checks the model rules the map view rests on, without touching the view. The first test boots
 * the app, reads the GameMap it loads, then clears progress through AsiaMapLoader and waits for
 * the reload. The projection test builds a TrackPath, MapRegion and MapProjection by hand and
 * applies the view's translate, scale and offset steps, so each asserted number follows from one
 * formula. The bitmap cache and Tutorial are tested on their own.
 */
package eu.valriza.game.asiamap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.track.AreaCalculator;
import app.track.BitmapCache;
import app.track.Border;
import app.track.CityUnit;
import app.track.CountingBitmapDrawable;
import app.track.Lane;
import app.track.Location;
import app.track.MapProjection;
import app.track.MapRegion;
import app.track.Neighbor;
import app.track.TrackPath;
import model.Article;
import util.BitmapLoader;
import widgets.Tutorial;
import widgets.Tutorial.TutorialType;

/**
 * The model rules the game map rests on: what the load builds from the map data and the seed, the
 * lookups, the reload after clearProgress, the projection and hit test, the area, and the
 * tutorial steps.
 */
@RunWith(RobolectricTestRunner.class)
public class MapModelTest {

    @Test
    public void loadBuildsRegionsLanesUnitsAndSessionsAndClearProgressForcesAReload() throws Exception {
        MainActivity main = (MainActivity) AppDriver.startApp().get();
        TMApplication app = (TMApplication) main.getApplication();
        AsiaMapLoader loader = app.getCacheManager();
        GameMap game = loader.getGame();
        // Units are loaded in the background; this waits up to 20000 ms for them.
        assertTrue(AppDriver.idleUntil(() -> game.getCityUnits().size() > 0, 20000));

        List<String> keys = new ArrayList<>();
        for (Object region : game.getRegions()) {
            keys.add(((MapRegion) region).getLocation().getCode());
        }
        // Regions come back in load order, the ocean region first.
        assertEquals(Arrays.asList("T_OC01", "L_TH16", "L_TH01", "L_TH03", "L_TH24", "L_VN01", "L_VN02", "L_LX01"), keys);
        // Each area is the product of its box's width and height, such as 220 by 260 for Bangkok.
        assertEquals(220 * 260, game.getRegionByCode("L_TH03").getArea());
        assertEquals(440 * 260, game.getRegionByCode("L_LX01").getArea());
        // Neighbours are the listed keys, the ocean left out.
        assertEquals(Arrays.asList("L_TH01", "L_TH24", "L_VN01"), neighbours(game, "L_TH03"));
        assertEquals(Arrays.asList("L_TH16", "L_TH01", "L_VN01"), neighbours(game, "L_LX01"));

        // Every region has a unit owned by the lane its owner key names, and every lane a session.
        assertEquals(8, game.getCityUnits().size());
        for (Object item : game.getRegions()) {
            MapRegion region = (MapRegion) item;
            // The unit is looked up by the region key's id, and its owner id leads to a lane whose
            // code must equal the region's owner key.
            CityUnit unit = game.getCityUnit(region.getKey().getId());
            assertEquals(region.getOwnerKey(), game.getLane(unit.getOwnerId()).getInfo().getCode());
        }
        assertEquals(4, game.getRecords().size());
        for (Object item : game.getLanes()) {
            Lane lane = (Lane) item;
            assertEquals(lane.getInfo().getCode(), game.getSessionByOwner(lane.getInfo().getId()).getInfo().getCode());
        }
        long thailand = game.getLaneByCode("L_TH").getInfo().getId();
        assertEquals(4, game.getRegionCount(thailand));
        // Thailand's session score is the sum of its four provinces' values, 100.
        assertEquals(20 + 10 + 40 + 30, game.getSessionStats(game.getSessionByCode("L_TH")).score);
        assertEquals(165, game.getTotalValue());

        // Unknown ids and codes give null, never an exception.
        assertNull(game.getRegion(0));
        assertNull(game.getRegion(999));
        assertNull(game.getRegionByCode("L_XX01"));
        assertNull(game.getLane(999));
        assertNull(game.getLaneByCode("L_XX"));
        assertNull(game.getCityUnit(999));
        assertNull(game.getCityUnitByCode("L_XX01"));
        assertNull(game.getSessionByOwner(999));
        assertNull(game.getSessionByRegion(999));
        assertNull(game.getSessionByCode("L_XX"));
        // An unknown code still gives an event template, unlike the lookups above.
        assertNotNull(game.getEventTemplate("L_XX"));

        // clearProgress (setReloadRequired(false), as after a restore) drops units and sessions,
        // so the next createData loads them again; a saved game (state 3) comes back at its turn.
        Article map = BitmapLoader.findArticle(app, game.getId());
        // The stored article keeps every field but two, set to 3 and 2, so the reload reads a
        // saved game at turn 2.
        app.getDbHelper().updateArticle(new Article(map.getId(), map.getName(), map.getType(), map.getDate(), map.getOrder(), 3, 2, map.getInstalled(), map.getTime()));
        long bangkok = game.getRegionByCode("L_TH03").getKey().getId();
        // Units and records are emptied, while the eight regions stay loaded.
        loader.setReloadRequired(false);
        assertTrue(game.getCityUnits().isEmpty() && game.getRecords().isEmpty());
        assertNull(game.getCityUnit(bangkok));
        assertEquals(8, game.getRegions().size());
        // createData returns false and loads in the background, so the test waits for the eight
        // units to return.
        assertFalse(loader.createData(null, null, game.getId(), 0, false, false, false));
        assertTrue(AppDriver.idleUntil(() -> game.getCityUnits().size() == 8, 20000));
        assertEquals(2, game.getTurn());
        // After the reload the Bangkok session is again the one owned by Thailand.
        assertEquals(thailand, game.getSessionByRegion(bangkok).getInfo().getId());
        assertEquals(Arrays.asList("L_TH01", "L_TH24", "L_VN01"), neighbours(game, "L_TH03"));
    }

    @Test
    public void projectionHitTestAndAreaFollowTheMapCoordinates() {
        Context context = AppDriver.application();
        // A triangle and a square, two contours of one region.
        TrackPath path = new TrackPath(context, "M0,0 100,0 0,100M200,0 300,0 300,100 200,100", "", "");
        path.parse("X01", 0, 1);
        MapRegion region = new MapRegion(new Location(7, "X01", "X"), "X", GameMap.TYPE_COUNTRY, 400, 800, "L_TH", 0, 1, 1, 1,
                path.contours, path.bounds, path.contours, path.bounds, path.focus, path.extent, 0, "", 0);
        assertEquals(5000 + 10000, AreaCalculator.compute(region), 0.01);

        // As MapView.updateMatrix: screen = (map - pan) * scale + pan + offset.
        MapProjection projection = new MapProjection(context, 320, 470);
        projection.regions = new ArrayList(Arrays.asList(region));
        float panX = 160, panY = 235, offsetX = -40, offsetY = 25, scale = 2.5f;
        projection.translate(1, -panX, -panY);
        projection.setScale(1, scale);
        projection.applyOffset(1, panX, panY);
        projection.applyOffset(1, offsetX, offsetY);
        assertEquals((300 - panX) * scale + panX + offsetX, ((Border) region.getBorders().get(1)).points.get(2).x, 0.001f);
        assertEquals((100 - panY) * scale + panY + offsetY, ((Border) region.getBorders().get(1)).points.get(2).y, 0.001f);
        // Converting to screen and back must return each map value within 0.001.
        for (float m : new float[] {0, 37.5f, 300}) {
            assertEquals(m, projection.toMapCoordinate(projection.toScreenCoordinate(m, offsetX, scale, panX), offsetX, scale, panX), 0.001f);
        }

        float[] inTriangle = screen(projection, 20, 20, offsetX, offsetY, scale, panX, panY);
        float[] inSquare = screen(projection, 250, 50, offsetX, offsetY, scale, panX, panY);
        float[] besideTriangle = screen(projection, 80, 80, offsetX, offsetY, scale, panX, panY);
        float[] between = screen(projection, 150, 50, offsetX, offsetY, scale, panX, panY);
        // A hit returns the region's location id, 7.
        assertEquals(7, region.hitTest(1, inTriangle[0], inTriangle[1]));
        assertEquals(7, region.hitTest(1, inSquare[0], inSquare[1]));
        // (80, 80) lies inside the triangle's box but past its slanted edge, since 80 + 80 > 100,
        // so contains says yes while hitTest returns 0.
        assertTrue(region.contains(besideTriangle[0], besideTriangle[1]));
        assertEquals(0, region.hitTest(1, besideTriangle[0], besideTriangle[1]));
        // (150, 50) lies in the gap between the two contours, and contains rejects it.
        assertFalse(region.contains(between[0], between[1]));

        // The fitted region's screen box gives the map edges; no region keeps them.
        projection.fitRegion(region);
        // After fitRegion(null) the edges still match the fitted region's screen box: for example,
        // min X is (0 − 160) × 2.5 + 160 − 40 = −280.
        projection.fitRegion(null);
        assertEquals(screen(projection, 0, 0, offsetX, offsetY, scale, panX, panY)[0], projection.getMinX(), 0.001f);
        assertEquals(screen(projection, 300, 100, offsetX, offsetY, scale, panX, panY)[1], projection.getMaxY(), 0.001f);

        // Parsed again with each contour held at its first point, the extent is the new one.
        path.parse("X01", 0, 0);
        // After this parse the extent's y scale reads 200.
        assertEquals(200, path.extent.getScaleY(), 0.001f);
    }

    @Test
    public void aBitmapTheCacheLetsGoIsRecycled() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        BitmapCache.getInstance().put("test", new CountingBitmapDrawable(AppDriver.application().getResources(), bitmap));
        BitmapCache.getInstance().clear();
        // Clearing the cache recycles the bitmap that the drawable holds.
        assertTrue(bitmap.isRecycled());
    }

    @Test
    public void tutorialTypesAndSteps() {
        assertEquals(TutorialType.TUTORIAL_CONQUERING_SINGLE_PROVINCE, TutorialType.fromId(TutorialType.TUTORIAL_CONQUERING_SINGLE_PROVINCE.getId()));
        assertEquals(TutorialType.TUTORIAL_CONQUERING_COUNTRY_PROVINCES, TutorialType.fromId(TutorialType.TUTORIAL_CONQUERING_COUNTRY_PROVINCES.getId()));
        // An id that matches no tour gives NONE instead of an exception.
        assertEquals(TutorialType.NONE, TutorialType.fromId(99));

        Tutorial tutorial = new Tutorial();
        tutorial.start();
        // Starting with no steps leaves the tutorial inactive.
        assertTrue(tutorial.isInactive());
        tutorial.addStep(11, "first");
        tutorial.addStep(24, "last");
        tutorial.start();
        assertEquals(11, tutorial.getActiveButton());
        assertEquals("first", tutorial.getStepText());
        assertTrue(tutorial.next());
        assertEquals(24, tutorial.getActiveButton());
        // next returns true while a step is left and false after the last, which ends the tour and
        // resets the button to 0 and the text to empty.
        assertFalse(tutorial.next());
        assertTrue(tutorial.isInactive());
        assertEquals(0, tutorial.getActiveButton());
        assertEquals("", tutorial.getStepText());
    }

    /**
     * Lists the neighbour codes in the region's own order, so the assertions check order as well
     * as content.
     */
    private static List<String> neighbours(GameMap game, String key) {
        List<String> codes = new ArrayList<>();
        for (Object neighbour : game.getRegionByCode(key).getNeighbors()) {
            codes.add(((Neighbor) neighbour).getKey().getCode());
        }
        return codes;
    }

    /**
     * Converts a map point to the screen, x with offsetX and panX and y with offsetY and panY,
     * using the same scale for both.
     */
    private static float[] screen(MapProjection projection, float x, float y, float offsetX, float offsetY, float scale, float panX, float panY) {
        return new float[] {projection.toScreenCoordinate(x, offsetX, scale, panX), projection.toScreenCoordinate(y, offsetY, scale, panY)};
    }
}
