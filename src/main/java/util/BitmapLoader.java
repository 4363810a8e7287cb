/*
 * Runs the database reads and writes the screens need, as static helpers over the application's
 * SQLiteDatabase, and decodes stored and file images. Reads open a cursor, build one object per
 * row through the DatabaseHelper readers or a constructor here, and close the cursor in a finally
 * block. Writes that touch several rows or tables go through inTransaction, which commits only
 * when the work throws nothing and returns any exception as text, so callers test for "" instead
 * of catching. Many public methods only forward to one query, so a change to that query changes
 * them all.
 */
package util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import data.DatabaseHelper;
import eu.valriza.game.asiamap.TMApplication;
import model.Article;
import model.City;
import model.Country;
import model.Link;
import model.Region;
import model.RelationRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Data access of the app: maps, countries, cities, relations and links in the app's database, and
 * the loading of stored country images and image files. Every method takes the application that
 * holds the database helper.
 */
public class BitmapLoader {

    /**
     * Private, so no instance is made; every member is static.
     */
    private BitmapLoader() {
    }

    /**
     * True once the splash has finished loading the data in this process.
     */
    public static boolean isActive(TMApplication app) {
        return app.isAdsAllowed();
    }

    // ----- maps -----

    /**
     * Makes the map ready to play from the start: its relations are set anew from the cities'
     * countries (turn 0), and it is marked installed with state 0 and turn 0.
     * @return "" on success, else the error text
     */
    public static String installMap(TMApplication app, Article article) {
        // The delete, the inserts and the map update share one transaction. If one insert fails,
        // the deleted relations come back on rollback and the map row stays as it was.
        return inTransaction(app, db -> {
            String[] mapArgs = {String.valueOf(article.getId())};
            db.delete("relations", "map_id = ?", mapArgs);
            // The inner join gives one row per city whose country_id matches a country; a city
            // without such a country gets no start relation. Ordering by city id makes the new
            // relation ids follow city order.
            Cursor c = db.rawQuery("SELECT ci.key, k.code FROM cities ci JOIN countries k ON k._id = ci.country_id"
                    + " ORDER BY ci._id", null);
            try {
                while (c.moveToNext()) {
                    ContentValues values = new ContentValues();
                    values.put("map_id", article.getId());
                    values.put("turn", 0);
                    // Each city starts owned by its own country's code, recorded at turn 0 with
                    // type 0.
                    values.put("type", 0);
                    values.put("region_key", c.getString(0));
                    values.put("owner_key", c.getString(1));
                    // insertOrThrow, unlike insert, throws on failure. The exception reaches
                    // inTransaction and cancels the whole install.
                    db.insertOrThrow("relations", null, values);
                }
            } finally {
                c.close();
            }
            ContentValues values = new ContentValues();
            values.put("installed", 1);
            values.put("state", 0);
            values.put("turn", 0);
            // The change time is stored in epoch milliseconds, as in resetMap and createRegion.
            values.put("time", System.currentTimeMillis());
            db.update("maps", values, "_id = ?", mapArgs);
        });
    }

    /**
     * Deletes the map with its relations and links.
     * @return "" on success, else the error text
     */
    public static String removeMap(TMApplication app, Article article) {
        // Relations, links and the map row are deleted in one transaction, so a failure leaves all
        // three as they were.
        return inTransaction(app, db -> deleteMap(db, article.getId()));
    }

    /**
     * Wipes the saved progress of the map: its relations go, state and turn become 0.
     * @return "" on success, else the error text
     */
    public static String clearMap(TMApplication app, Article article) {
        // Unlike installMap, this leaves the installed flag alone and adds no relations back.
        return inTransaction(app, db -> resetMap(db, article.getId()));
    }

    /**
     * Resets the stored game of the map, as clearMap does.
     */
    public static void resetArticle(TMApplication app, long mapId) {
        // The text that inTransaction returns is ignored, so this returns normally whether or not
        // the reset was committed.
        inTransaction(app, db -> resetMap(db, mapId));
    }

    /**
     * Runs the work in one transaction.
     * @return "" on success, else the error text
     */
    private static String inTransaction(TMApplication app, DatabaseWork work) {
        // setTransactionSuccessful is reached only when run returns normally. endTransaction in
        // finally then commits, and after any exception it rolls back. Example: if insertOrThrow
        // fails in installMap, the deleted relations are restored and the caller gets the
        // exception text.
        SQLiteDatabase db = app.getDatabase();
        db.beginTransaction();
        try {
            work.run(db);
            db.setTransactionSuccessful();
            return "";
        } catch (Exception e) {
            // Catching Exception turns runtime failures such as SQLiteException into the returned
            // text. An Error still propagates after the rollback in finally.
            return e.toString();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Lets callers pass their SQL steps as lambdas. run declares no checked exceptions, so a step
     * can throw only unchecked ones.
     */
    private interface DatabaseWork {
        void run(SQLiteDatabase db);
    }

    /**
     * Shared by clearMap and resetArticle, each of which supplies the transaction.
     */
    private static void resetMap(SQLiteDatabase db, long mapId) {
        String[] mapArgs = {String.valueOf(mapId)};
        db.delete("relations", "map_id = ?", mapArgs);
        ContentValues values = new ContentValues();
        values.put("state", 0);
        values.put("turn", 0);
        values.put("time", System.currentTimeMillis());
        db.update("maps", values, "_id = ?", mapArgs);
    }

    /**
     * Runs inside a transaction from removeMap or removeCountry, so the three deletes commit or
     * roll back together.
     */
    private static void deleteMap(SQLiteDatabase db, long mapId) {
        String[] mapArgs = {String.valueOf(mapId)};
        db.delete("relations", "map_id = ?", mapArgs);
        db.delete("links", "map_id = ?", mapArgs);
        db.delete("maps", "_id = ?", mapArgs);
    }

    /**
     * @return the map row, or null
     */
    public static Article findArticle(TMApplication app, long mapId) {
        return app.getDbHelper().getArticle(mapId);
    }

    /**
     * @return the map with the highest sort order, or null when there is none
     */
    public static Article findLastArticle(TMApplication app) {
        // Reads one row. When two maps have the same sort value, _id DESC makes the one with the
        // higher id win.
        List list = queryArticles(app, null, null, "sort DESC, _id DESC", "1");
        return list.isEmpty() ? null : (Article) list.get(0);
    }

    /**
     * @return the game maps (type 0) in sort order; a country's own map is opened from its editor
     */
    public static List loadArticles(TMApplication app) {
        return queryArticles(app, "type = ?", new String[] {"0"}, "sort, _id", null);
    }

    /**
     * Builds each element with DatabaseHelper.readArticle from ARTICLE_COLUMNS into a raw List
     * that callers cast to Article. An empty result gives an empty list, not null.
     */
    private static List queryArticles(TMApplication app, String selection, String[] args, String orderBy, String limit) {
        List list = new ArrayList();
        Cursor c = app.getDatabase().query("maps", DatabaseHelper.ARTICLE_COLUMNS, selection, args, null, null,
                orderBy, limit);
        try {
            while (c.moveToNext()) {
                list.add(DatabaseHelper.readArticle(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * @param type 0 game map, 1 a country's own map
     * @return the map row of that type as a Region, or null
     */
    public static Region findRegion(TMApplication app, long id, int type) {
        // Both the id and the type must match, so asking for a game map with the id of a country's
        // own map gives null.
        return queryMapRegion(app, "_id = ? AND type = ?", new String[]{String.valueOf(id), String.valueOf(type)});
    }

    public static Region getRegion(TMApplication app, long id, int type) {
        return findRegion(app, id, type);
    }

    /**
     * @return the first map of that type in sort order, or null
     */
    public static Region findFirstRegion(TMApplication app, int type) {
        return queryMapRegion(app, "type = ?", new String[]{String.valueOf(type)});
    }

    public static Region getFirstRegion(TMApplication app, int type) {
        return findFirstRegion(app, type);
    }

    /**
     * @return the country's own map (type 1) as a Region, or null while it does not exist
     */
    public static Region findRelation(TMApplication app, long mapId) {
        return findRegion(app, mapId, 1);
    }

    /**
     * Reads only _id and name, so the key of the returned Region is always "". Ordering by sort
     * then _id picks the first map when several match.
     */
    private static Region queryMapRegion(TMApplication app, String selection, String[] args) {
        Region region = null;
        Cursor c = app.getDatabase().query("maps", new String[]{"_id", "name"}, selection, args, null, null,
                "sort, _id", "1");
        try {
            if (c.moveToFirst()) {
                region = new Region(c.getLong(0), "", DatabaseHelper.text(c, 1));
            }
        } finally {
            c.close();
        }
        return region;
    }

    /**
     * Adds a game map (type 0) after the last map.
     * @return the new map's id, or -1 when the insert failed
     */
    public static long createRegion(TMApplication app, String name) {
        // The new sort is one past the last map's, or 1 when there is no map. Example: a last sort
        // of 7 gives 8.
        Article last = findLastArticle(app);
        long sort = last != null ? last.getOrder() + 1 : 1;
        return app.getDbHelper().insertArticle(new Article(0, name, 0, DateFormats.today(), sort, 0, 0, 1,
                System.currentTimeMillis()));
    }

    public static long addRegion(TMApplication app, String name) {
        return createRegion(app, name);
    }

    // ----- countries -----

    /**
     * Deletes the country and its own map (parent id) with that map's relations and links.
     * @return "" on success, else the error text
     */
    public static String removeCountry(TMApplication app, Country country) {
        // The country's own map goes first, with its relations and links, and then the country
        // row, all in one transaction. A parent id of 0 or less means there is no own map to
        // delete.
        return inTransaction(app, db -> {
            if (country.getParentId() > 0) {
                deleteMap(db, country.getParentId());
            }
            db.delete("countries", "_id = ?", new String[]{String.valueOf(country.getId())});
        });
    }

    /**
     * @return all countries in id order
     */
    public static List loadCountries(TMApplication app) {
        return queryCountries(app, null, null);
    }

    public static List getCountries(TMApplication app) {
        return loadCountries(app);
    }

    public static List listCountries(TMApplication app) {
        return loadCountries(app);
    }

    /**
     * @return the countries whose lane type is at most maxType, in id order
     */
    public static List loadAll(TMApplication app, int maxType) {
        // The compare is <=, so a maxType of 2 returns the countries with types up to and
        // including 2.
        return queryCountries(app, "type <= ?", new String[]{String.valueOf(maxType)});
    }

    /**
     * @return the country, or null
     */
    public static Country findCountry(TMApplication app, long id) {
        return app.getDbHelper().getCountry(id);
    }

    public static Country findCountryById(TMApplication app, long id) {
        return findCountry(app, id);
    }

    public static Country getCountry(TMApplication app, long id) {
        return findCountry(app, id);
    }

    /**
     * @return the country with that key ("L_nn", for a built-in country its lane code), or null
     */
    public static Country findCountry(TMApplication app, String identifier) {
        // Overloads findCountry(long). This form queries the ident column directly instead of
        // going through the database helper.
        return firstCountry(app, "ident = ?", identifier);
    }

    /**
     * @return a country with exactly that name, or null
     */
    public static Country findCountryByName(TMApplication app, String name) {
        return firstCountry(app, "name = ?", name);
    }

    /**
     * @return a country with exactly that code, or null
     */
    public static Country findCountryByCode(TMApplication app, String code) {
        return firstCountry(app, "code = ?", code);
    }

    /**
     * When several rows match, the lowest id wins, because queryCountries orders by _id. The whole
     * match is read even though only the first row is used.
     */
    private static Country firstCountry(TMApplication app, String selection, String value) {
        List list = queryCountries(app, selection, new String[]{value});
        return list.isEmpty() ? null : (Country) list.get(0);
    }

    private static List queryCountries(TMApplication app, String selection, String[] args) {
        List list = new ArrayList();
        Cursor c = app.getDatabase().query("countries", DatabaseHelper.COUNTRY_COLUMNS, selection, args, null,
                null, "_id");
        try {
            while (c.moveToNext()) {
                list.add(DatabaseHelper.readCountry(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * @return the country with the highest id as a Region (id, key, name), or null
     */
    public static Region findLastRegion(TMApplication app) {
        // _id DESC with limit 1 gives the country row with the highest id.
        return queryCountryRegion(app, null, null, "_id DESC");
    }

    /**
     * @return the country with that key as a Region, or null
     */
    public static Region findRegionByKey(TMApplication app, String key) {
        return queryCountryRegion(app, "ident = ?", new String[]{key}, null);
    }

    /**
     * @return the country regionId as a Region while it is not yet linked to the map, else null
     */
    public static Region findRelatedRegion(TMApplication app, long mapId, long regionId) {
        // The NOT IN subquery drops the country once any link of this map points to it. An already
        // linked country and an unknown id both give null.
        return queryCountryRegion(app, "_id = ? AND _id NOT IN (SELECT region_id FROM links WHERE map_id = ?)",
                new String[]{String.valueOf(regionId), String.valueOf(mapId)}, null);
    }

    /**
     * Reads only _id, ident and name, lighter than a full country query, and stops after one row.
     */
    private static Region queryCountryRegion(TMApplication app, String selection, String[] args, String orderBy) {
        Region region = null;
        Cursor c = app.getDatabase().query("countries", new String[]{"_id", "ident", "name"}, selection, args,
                null, null, orderBy, "1");
        try {
            if (c.moveToFirst()) {
                region = new Region(c.getLong(0), DatabaseHelper.text(c, 1), DatabaseHelper.text(c, 2));
            }
        } finally {
            c.close();
        }
        return region;
    }

    // ----- cities -----

    /**
     * @return the cities whose type is at most maxType, with their country's values, in id order
     */
    public static List getCities(TMApplication app, int maxType) {
        // The where text starts with a space because it is joined straight after
        // DatabaseHelper.CITY_SELECT. The same holds for every where passed to queryCities.
        return queryCities(app, " WHERE ci.type <= ?", new String[]{String.valueOf(maxType)});
    }

    public static List listCities(TMApplication app, int maxType) {
        return getCities(app, maxType);
    }

    /**
     * @return the city with that key, or null
     */
    public static City findCity(TMApplication app, String key) {
        return firstCity(app, " WHERE ci.key = ?", key);
    }

    /**
     * @return the city, or null
     */
    public static City findCityById(TMApplication app, long id) {
        // The id is bound as text, since rawQuery takes its arguments as strings.
        return firstCity(app, " WHERE ci._id = ?", String.valueOf(id));
    }

    public static City findCityByItemId(TMApplication app, long id) {
        return findCityById(app, id);
    }

    /**
     * @return a city with exactly that name, or null
     */
    public static City findCityByName(TMApplication app, String name) {
        return firstCity(app, " WHERE ci.name = ?", name);
    }

    private static City firstCity(TMApplication app, String where, String value) {
        // When several cities match, the lowest id wins, because queryCities orders by ci._id.
        List list = queryCities(app, where, new String[]{value});
        return list.isEmpty() ? null : (City) list.get(0);
    }

    private static List queryCities(TMApplication app, String where, String[] args) {
        List list = new ArrayList();
        // The where and the order use the alias ci, which CITY_SELECT must define. Only values go
        // through the bound args; the where text is joined into the SQL, so it must be one of the
        // fixed strings of this class.
        Cursor c = app.getDatabase().rawQuery(DatabaseHelper.CITY_SELECT + where + " ORDER BY ci._id", args);
        try {
            while (c.moveToNext()) {
                list.add(DatabaseHelper.readCity(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    // ----- relations and links -----

    /**
     * @return the relations of the map, the latest turn first
     */
    public static List loadRelations(TMApplication app, long mapId) {
        List list = new ArrayList();
        Cursor c = app.getDatabase().query("relations",
                new String[]{"_id", "map_id", "turn", "type", "region_key", "owner_key"}, "map_id = ?",
                new String[]{String.valueOf(mapId)}, null, null, "turn DESC, _id DESC");
        try {
            while (c.moveToNext()) {
                list.add(new RelationRecord(c.getLong(0), c.getLong(1), c.getInt(2), c.getInt(3),
                        DatabaseHelper.text(c, 4), DatabaseHelper.text(c, 5)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * @return the relations of the map whose owner is the country, each with the id of the city of
     *         its region key
     */
    public static List findCityRelations(TMApplication app, long mapId, long countryId) {
        List list = new ArrayList();
        // The country is chosen by id but is matched to relations through its code. The inner join
        // with cities keeps only relations whose region key has a city row.
        Cursor c = app.getDatabase().rawQuery("SELECT r._id, r.map_id, r.turn, r.type, r.region_key, r.owner_key,"
                + " ci._id FROM relations r JOIN countries k ON k.code = r.owner_key"
                + " JOIN cities ci ON ci.key = r.region_key WHERE r.map_id = ? AND k._id = ? ORDER BY r._id",
                new String[]{String.valueOf(mapId), String.valueOf(countryId)});
        try {
            while (c.moveToNext()) {
                list.add(new RelationRecord(c.getLong(0), c.getLong(1), c.getInt(2), c.getInt(3),
                        DatabaseHelper.text(c, 4), DatabaseHelper.text(c, 5), c.getLong(6)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * @return the links of the map with the linked country's code, in the order they were made
     */
    public static List findLinks(TMApplication app, long mapId) {
        List list = new ArrayList();
        Cursor c = queryLinks(app, mapId);
        try {
            while (c.moveToNext()) {
                // Reads columns 0 and 2 of queryLinks, the country code and the link value; the
                // name column is skipped.
                list.add(new Link(DatabaseHelper.text(c, 0), c.getInt(2)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * @return the code of the country of the map's first link, or ""
     */
    public static String findLinkCode(TMApplication app, long mapId) {
        // Column 0 of queryLinks is k.code.
        return firstLinkText(app, mapId, 0);
    }

    /**
     * @return the name of the country of the map's first link, or ""
     */
    public static String findLinkName(TMApplication app, long mapId) {
        // Column 1 of queryLinks is k.name.
        return firstLinkText(app, mapId, 1);
    }

    private static String firstLinkText(TMApplication app, long mapId, int column) {
        String text = "";
        Cursor c = queryLinks(app, mapId);
        try {
            if (c.moveToFirst()) {
                text = DatabaseHelper.text(c, column);
            }
        } finally {
            c.close();
        }
        return text;
    }

    private static Cursor queryLinks(TMApplication app, long mapId) {
        // LEFT JOIN keeps a link whose country row is gone. Ordering by l._id puts the earliest
        // link first, and that is the one firstLinkText reads.
        return app.getDatabase().rawQuery("SELECT k.code, k.name, l.value FROM links l"
                + " LEFT JOIN countries k ON k._id = l.region_id WHERE l.map_id = ? ORDER BY l._id",
                new String[]{String.valueOf(mapId)});
    }

    /**
     * Links the country regionId to the map, with value 0.
     */
    public static void linkRegion(TMApplication app, long mapId, long regionId) {
        ContentValues values = new ContentValues();
        values.put("map_id", mapId);
        values.put("region_id", regionId);
        values.put("value", 0);
        // insert, unlike insertOrThrow, reports failure by returning -1 instead of throwing, and
        // that result is not returned to the caller.
        app.getDatabase().insert("links", null, values);
    }

    // ----- images -----

    /**
     * Decodes the country's stored image and scales it to w x h.
     * @return the bitmap, or null when the country has no stored image
     */
    public static Bitmap loadCountryImage(TMApplication app, long countryId, int w, int h, boolean filter) {
        // A missing country row and an empty or null blob both end in null.
        byte[] bytes = null;
        Cursor c = app.getDatabase().query("countries", new String[]{"image"}, "_id = ?",
                new String[]{String.valueOf(countryId)}, null, null, null);
        try {
            if (c.moveToFirst()) {
                bytes = c.getBlob(0);
            }
        } finally {
            c.close();
        }
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        // decodeByteArray returns null for bytes it cannot decode, and scale passes that null
        // through.
        return scale(BitmapFactory.decodeByteArray(bytes, 0, bytes.length), w, h, filter);
    }

    public static Bitmap loadBitmap(TMApplication app, long countryId, int w, int h, boolean filter) {
        return loadCountryImage(app, countryId, w, h, filter);
    }

    /**
     * Decodes an image file and scales it to w x h.
     * @return the bitmap, or null when the path is empty or the file cannot be decoded
     */
    public static Bitmap loadBitmap(TMApplication app, String path, int w, int h, boolean filter) {
        // The path must name an existing regular file. A directory or a missing file returns null
        // before any decoding.
        if (path == null || path.equals("") || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size, without allocating pixels, so the sample size
        // can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the sample while halving the image once more would still leave it at least w by
        // h. Example: a 1000x800 file with a 200x200 target goes to sample 2 (500x400) and then 4
        // (250x200), and stops because 8 would give 125x100. A target of 0 or less leaves the
        // sample at 1.
        while (w > 0 && h > 0 && options.outWidth / (sample * 2) >= w && options.outHeight / (sample * 2) >= h) {
            sample *= 2;
        }
        // A fresh Options object drops inJustDecodeBounds, so the second decode returns pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return scale(BitmapFactory.decodeFile(path, options), w, h, filter);
    }

    public static Bitmap loadFileBitmap(TMApplication app, String path, int w, int h, boolean filter) {
        return loadBitmap(app, path, w, h, filter);
    }

    private static Bitmap scale(Bitmap bitmap, int w, int h, boolean filter) {
        // Otherwise createScaledBitmap stretches to exactly w x h without keeping the aspect
        // ratio. Example: a 250x200 bitmap with a 200x200 target is squeezed across. The source
        // bitmap is not recycled here.
        if (bitmap == null || w <= 0 || h <= 0 || (bitmap.getWidth() == w && bitmap.getHeight() == h)) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, w, h, filter);
    }
}
