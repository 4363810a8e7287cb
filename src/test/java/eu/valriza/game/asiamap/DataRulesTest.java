/*
 * Checks the data rules beneath the screens by calling BitmapLoader and DatabaseHelper directly on
 * a freshly created database; only the last test builds an activity. Every test starts from
 * freshInstall(), so the expected counts (four countries, eight cities, one map) are those of the
 * seed. Relations are compared as a sorted "province>owner" string built by owners(), so the order
 * rows come back in never affects a result. played() and assertProgress() write and read a map's
 * state and turn, which shows which operations reset a map's progress.
 */
package eu.valriza.game.asiamap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import data.DatabaseHelper;
import model.Article;
import model.City;
import model.Country;
import model.RelationRecord;
import util.BitmapLoader;

/**
 * The data rules the maps, countries and backup jobs rest on: the seed of a fresh install, what
 * install, clear and remove change, the cascade of removeCountry, the save methods and duplicate
 * lookups, and the isActive gate.
 */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    /**
     * The TreeSet.toString form, sorted, of key>country-code for the eight seeded cities. It
     * serves both for the seed's cities and for the relations that installing a map writes, which
     * must match them one for one.
     */
    private static final String SEED_OWNERS = "[L_LX01>L_LX, L_TH01>L_TH, L_TH03>L_TH, L_TH16>L_TH, L_TH24>L_TH,"
            + " L_VN01>L_VN, L_VN02>L_VN, T_OC01>T_OC]";

    /**
     * Joins each country's fields into one line, so a change in seed order, capital, neighbour
     * list, flag or kind fails here. The ocean's empty neighbour list is why its line has two
     * spaces in a row.
     */
    @Test
    public void freshInstallSeedsTheLanesTheirCitiesAndOneGameMap() {
        TMApplication app = freshInstall();
        List<String> lanes = new ArrayList<>();
        for (Object o : BitmapLoader.loadCountries(app)) {
            Country c = (Country) o;
            lanes.add(c.getIdentifier() + "/" + c.getCode() + " " + c.getName() + " " + c.getType() + " "
                    + c.getCapitalCode() + " " + c.getNeighbours() + " " + c.getFlagName() + " " + c.getKind());
        }
        assertEquals(List.of("L_TH/L_TH Thailand 1 L_TH03 L_VN;L_LX flag_th 0",
                "L_VN/L_VN Vietnam 1 L_VN01 L_TH;L_LX flag_vn 0",
                "L_LX/L_LX Neutral lands 3 L_LX01 L_TH;L_VN flag_lx 0",
                "T_OC/T_OC Ocean 2 T_OC01  flag_oc 0"), lanes);
        // The TreeSet sorts the strings, so the check does not depend on the order the query
        // returns cities in.
        TreeSet<String> owners = new TreeSet<>();
        for (Object o : BitmapLoader.getCities(app, 1)) {
            owners.add(((City) o).getKey() + ">" + ((City) o).getCountryCode());
        }
        assertEquals(SEED_OWNERS, owners.toString());
        List maps = BitmapLoader.loadArticles(app);
        assertEquals(1, maps.size());
        assertEquals("Asia", ((Article) maps.get(0)).getName());
        // The seeded map is also the one findFirstRegion(app, 0) returns.
        assertEquals(((Article) maps.get(0)).getId(), (long) BitmapLoader.findFirstRegion(app, 0).getId());
    }

    /**
     * Each map operation must touch only the map it is given. Installing Asia leaves Borneo's
     * relations as they were, clearing Borneo leaves Asia's, and removing Asia leaves Borneo's
     * article.
     */
    @Test
    public void installClearAndRemoveChangeOnlyTheirMap() {
        TMApplication app = freshInstall();
        DatabaseHelper db = app.getDbHelper();
        long asia = ((Article) BitmapLoader.loadArticles(app).get(0)).getId();
        long borneo = BitmapLoader.createRegion(app, "Borneo");
        // Progress is set before install so the 0/0 check below shows that install resets it.
        played(db, borneo);

        // These operations return an empty string on success.
        assertEquals("", BitmapLoader.installMap(app, db.getArticle(borneo)));
        assertEquals("", BitmapLoader.installMap(app, db.getArticle(asia)));
        assertEquals(SEED_OWNERS, owners(app, borneo));
        assertProgress(db, borneo, 0, 0);

        // Progress is set again so clear is shown to reset it itself, not merely to keep install's
        // reset.
        played(db, borneo);
        assertEquals("", BitmapLoader.clearMap(app, db.getArticle(borneo)));
        assertEquals("[]", owners(app, borneo));
        assertProgress(db, borneo, 0, 0);
        assertEquals(SEED_OWNERS, owners(app, asia));

        // A link is added first so that removeMap has a link to delete, which findLinks then
        // confirms.
        BitmapLoader.linkRegion(app, asia, BitmapLoader.findCountry(app, "L_LX").getId());
        assertEquals("", BitmapLoader.removeMap(app, db.getArticle(asia)));
        assertNull(db.getArticle(asia));
        assertEquals("[]", owners(app, asia));
        assertTrue(BitmapLoader.findLinks(app, asia).isEmpty());
        assertEquals("Borneo", db.getArticle(borneo).getName());
    }

    /**
     * A user country that owns a map, with a link and installed relations. Removing the country
     * must take the map's relations and links along and bring the counts back to the seed's four
     * countries and one map.
     */
    @Test
    public void removeCountryTakesItsOwnMapAlong() {
        TMApplication app = freshInstall();
        DatabaseHelper db = app.getDbHelper();
        // insertArticle returns the new row's id, which then becomes the country's own map.
        long own = db.insertArticle(new Article(0, "map_tech1", 1, "", 2, 0, 0, 1, 0));
        long id = db.saveCountry(userCountry("Cambodia", "KH", own));
        BitmapLoader.linkRegion(app, own, BitmapLoader.findCountry(app, "L_LX").getId());
        // Installing gives the own map relations, so their removal can be checked.
        BitmapLoader.installMap(app, db.getArticle(own));

        assertEquals("", BitmapLoader.removeCountry(app, db.getCountry(id)));
        assertNull(db.getCountry(id));
        assertNull(BitmapLoader.findRelation(app, own));
        assertTrue(BitmapLoader.findLinks(app, own).isEmpty());
        assertEquals("[]", owners(app, own));
        assertEquals(4, BitmapLoader.loadCountries(app).size());
        assertEquals(1, BitmapLoader.loadArticles(app).size());
    }

    /**
     * saveCountry inserts when the id is 0 and returns the new id. Saving a loaded country updates
     * the same row: the count stays at 5 and the same id comes back. Lookups need the whole name
     * or code: "Viet" finds nothing, and a code is not found by name or a name by code.
     */
    @Test
    public void saveInsertsForIdZeroElseUpdatesAndDuplicatesAreFoundByWholeNameOrCode() {
        TMApplication app = freshInstall();
        DatabaseHelper db = app.getDbHelper();
        long id = db.saveCountry(userCountry("Cambodia", "KH", 0));
        assertEquals(5, BitmapLoader.loadCountries(app).size());
        Country saved = db.getCountry(id);
        saved.setName("Kampuchea");
        assertEquals(id, db.saveCountry(saved));
        assertEquals(5, BitmapLoader.loadCountries(app).size());
        assertEquals("Kampuchea KH", db.getCountry(id).getName() + " " + db.getCountry(id).getCode());

        assertEquals(id, BitmapLoader.findCountryByName(app, "Kampuchea").getId());
        assertEquals(id, BitmapLoader.findCountryByCode(app, "KH").getId());
        assertEquals("L_VN", BitmapLoader.findCountryByName(app, "Vietnam").getCode());
        assertNull(BitmapLoader.findCountryByName(app, "Viet"));
        assertNull(BitmapLoader.findCountryByName(app, "KH"));
        assertNull(BitmapLoader.findCountryByCode(app, "Kampuchea"));

        City bangkok = BitmapLoader.findCity(app, "L_TH03");
        bangkok.setName("Krung Thep");
        // A city that already has an id is updated and keeps that id; renaming it leaves its
        // country code as L_TH.
        assertEquals((long) bangkok.getId(), db.saveCity(bangkok));
        // An id of 0L makes saveCity insert, taking the count from 8 to 9; the country is
        // Bangkok's.
        City ayutthaya = new City(0L, "L_TH05", "Ayutthaya", "", "Central", "", bangkok.getCountryId(), 0, 0, 0, 1, 5,
                "", "", "", "", "", "");
        long cityId = db.saveCity(ayutthaya);
        assertEquals(9, BitmapLoader.getCities(app, 1).size());
        assertEquals("Krung Thep L_TH", BitmapLoader.findCity(app, "L_TH03").getName() + " "
                + BitmapLoader.findCity(app, "L_TH03").getCountryCode());
        assertEquals(cityId, (long) BitmapLoader.findCity(app, "L_TH05").getId());

        // updateArticle renames the map in place, so the count stays at 1.
        Article map = (Article) BitmapLoader.loadArticles(app).get(0);
        map.setName("Indochina");
        db.updateArticle(map);
        assertEquals("Indochina", db.getArticle(map.getId()).getName());
        assertEquals(1, BitmapLoader.loadArticles(app).size());
    }

    /**
     * A database alone, without the splash, leaves isActive false. A newly built MainActivity then
     * offers only About in its drawer, and back leads to the About screen.
     */
    @Test
    public void beforeTheSplashHasLoadedOnlyAboutIsOffered() {
        TMApplication app = freshInstall();
        assertFalse(BitmapLoader.isActive(app));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu drawer = ((NavigationView) main.findViewById(ViewIds.NAV_VIEW)).getMenu();
        assertTrue(drawer.findItem(ViewIds.NAV_ABOUT).isVisible());
        for (int item : new int[]{ViewIds.NAV_MAPS, ViewIds.NAV_COUNTRIES, ViewIds.NAV_BACKUP, ViewIds.NAV_RESTORE}) {
            assertFalse(drawer.findItem(item).isVisible());
        }
        main.onBackPressed();
        assertTrue(AppDriver.idleUntil(() -> AppDriver.currentFragment(main) instanceof AboutFragment, 5000));
    }

    /** A new process with a database that create has filled, as after the first start. */
    private static TMApplication freshInstall() {
        TMApplication app = AppDriver.application();
        // The two calls run in this order; createDatabase is what leaves the seed countries,
        // cities and the Asia map the tests count.
        app.initDatabase(app, null, null);
        app.createDatabase(null);
        return app;
    }

    /** Marks the map as a game saved at turn 7. */
    private static void played(DatabaseHelper db, long mapId) {
        Article a = db.getArticle(mapId);
        // Keeps id, name, type, date, order and time, and sets state 3 and turn 7 so that any
        // later 0/0 shows a reset. The eighth field is written as 0 whatever it held.
        db.updateArticle(new Article(mapId, a.getName(), a.getType(), a.getDate(), a.getOrder(), 3, 7, 0, a.getTime()));
    }

    private static void assertProgress(DatabaseHelper db, long mapId, int state, int turn) {
        // State and turn are compared as one "state/turn" string, so a failure shows both values.
        assertEquals(state + "/" + turn, db.getArticle(mapId).getState() + "/" + db.getArticle(mapId).getTurn());
    }

    /**
     * Builds a sorted "region>owner" set of the map's relations; a map without relations gives
     * "[]".
     */
    private static String owners(TMApplication app, long mapId) {
        TreeSet<String> owners = new TreeSet<>();
        for (Object o : BitmapLoader.loadRelations(app, mapId)) {
            owners.add(((RelationRecord) o).getRegionKey() + ">" + ((RelationRecord) o).getOwnerKey());
        }
        return owners.toString();
    }

    private static Country userCountry(String name, String code, long ownMap) {
        // An id of 0 makes saveCountry insert. ownMap is the map the country owns, and 0 means
        // none, as in the save test.
        return new Country(0, "L_05", 3, "", 1, 1, name, "", "#00AA00", code, "", "", 0, null, "", "", "", null, null,
                "", "", ownMap, 0);
    }
}
