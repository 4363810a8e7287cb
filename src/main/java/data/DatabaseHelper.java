/*
 * Owns the game's SQLite schema and all reads and writes of its rows. Opening the database through
 * getDatabase runs onCreate on first use, which only builds five empty tables; create must then be
 * called to insert the seed countries, their cities (linked by the country ids just generated) and
 * a first map, all in one transaction. The static read methods turn cursors whose column order is
 * fixed by ARTICLE_COLUMNS, COUNTRY_COLUMNS and CITY_SELECT into model objects. The save, insert
 * and update methods write those objects back, inserting when the id is 0.
 */
package data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import eu.valriza.game.asiamap.SplashActivity;
import eu.valriza.game.asiamap.StringIds;
import model.Article;
import model.City;
import model.Country;
import util.DateFormats;

import java.util.HashMap;
import java.util.Map;

/**
 * The game database "asiamapdb": maps, countries, cities, the relations (who owns which region of
 * a map) and the links of the countries' own maps. onCreate only makes the tables; create fills
 * the built-in rows.
 */
public abstract class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Name and version given to SQLiteOpenHelper; a higher version makes the helper call onUpgrade
     * on the next open.
     */
    public static final String DATABASE_NAME = "asiamapdb";
    public static final int DATABASE_VERSION = 1;

    /** Columns read by readArticle, in its order. */
    public static final String[] ARTICLE_COLUMNS = {"_id", "name", "type", "date", "sort", "state", "turn",
            "installed", "time"};

    /** Columns read by readCountry, in its order. */
    public static final String[] COUNTRY_COLUMNS = {"_id", "ident", "type", "description", "kind", "status",
            "name", "image_path", "color", "code", "flag_name", "region_code", "level", "image", "region",
            "subregion", "neighbours", "city_code", "capital_code", "parent_id", "category"};

    /** City rows joined with their country, read by readCity; callers append WHERE/ORDER BY. */
    public static final String CITY_SELECT = "SELECT ci._id, ci.key, ci.name, ci.local_name, ci.region,"
            + " ci.description, ci.country_id, ci.type, ci.category, ci.status, ci.level, ci.region_index,"
            + " ci.flag, ci.path, k.name, k.region, k.subregion, k.code"
            + " FROM cities ci LEFT JOIN countries k ON k._id = ci.country_id";

    /**
     * Built-in countries: code (also key and lane code), name, lane type, category, description,
     * region, subregion, capital name, capital key, neighbour lanes, flag drawable, colour.
     */
    private static final String[][] SEED_COUNTRIES = {
            {"L_TH", "Thailand", "1", "1", "Kingdom of Thailand", "Asia", "South-Eastern Asia", "Bangkok",
                    "L_TH03", "L_VN;L_LX", "flag_th", "#3366CC"},
            {"L_VN", "Vietnam", "1", "1", "Socialist Republic of Vietnam", "Asia", "South-Eastern Asia", "Hanoi",
                    "L_VN01", "L_TH;L_LX", "flag_vn", "#CC3333"},
            {"L_LX", "Neutral lands", "3", "2", "Unclaimed lands", "Asia", "South-Eastern Asia", "Borderlands",
                    "L_LX01", "L_TH;L_VN", "flag_lx", "#999966"},
            {"T_OC", "Ocean", "2", "4", "Open sea", "Asia", "", "Open sea", "T_OC01", "", "flag_oc", "#3399FF"},
    };

    /**
     * Built-in cities: key (the province key of the map data), name, local name, region, owner
     * country code, level. The last two digits of the key are the region index.
     */
    private static final String[][] SEED_CITIES = {
            {"T_OC01", "Open sea", "Open sea", "Ocean", "T_OC", "1"},
            {"L_TH01", "Chiang Mai", "เชียงใหม่", "Northern", "L_TH", "1"},
            {"L_TH03", "Bangkok", "กรุงเทพมหานคร", "Central", "L_TH", "2"},
            {"L_TH16", "Khon Kaen", "ขอนแก่น", "Northeastern", "L_TH", "1"},
            {"L_TH24", "Phuket", "ภูเก็ต", "Southern", "L_TH", "1"},
            {"L_VN01", "Hanoi", "Hà Nội", "Red River Delta", "L_VN", "2"},
            {"L_VN02", "Ho Chi Minh City", "Thành phố Hồ Chí Minh", "Southeast", "L_VN", "1"},
            {"L_LX01", "Borderlands", "Borderlands", "Frontier", "L_LX", "2"},
    };

    /**
     * Used for the string resources that create and update report.
     */
    protected Context context;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        // Backup and restore copy the database file itself, so every change must be in that file
        // (no write-ahead log beside it).
        setWriteAheadLoggingEnabled(false);
    }

    /**
     * SQLiteOpenHelper calls this only when the database file is first created, inside its own
     * transaction; rows are added later by create, not here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The maps columns match ARTICLE_COLUMNS; installed defaults to 1 while state, turn and
        // sort default to 0.
        db.execSQL("CREATE TABLE maps (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL,"
                + " type INTEGER NOT NULL DEFAULT 0, date TEXT, sort INTEGER NOT NULL DEFAULT 0,"
                + " state INTEGER NOT NULL DEFAULT 0, turn INTEGER NOT NULL DEFAULT 0,"
                + " installed INTEGER NOT NULL DEFAULT 1, time INTEGER NOT NULL DEFAULT 0)");
        // ident and code are separate columns even though create writes the same code into both;
        // image is a BLOB that readCountry reads with getBlob.
        db.execSQL("CREATE TABLE countries (_id INTEGER PRIMARY KEY AUTOINCREMENT, ident TEXT,"
                + " type INTEGER DEFAULT 3, description TEXT, kind INTEGER DEFAULT 0, status INTEGER DEFAULT 1,"
                + " name TEXT, image_path TEXT, color TEXT, code TEXT, flag_name TEXT, region_code TEXT,"
                + " level INTEGER DEFAULT 0, image BLOB, region TEXT, subregion TEXT, neighbours TEXT,"
                + " city_code TEXT, capital_code TEXT, parent_id INTEGER DEFAULT 0, category INTEGER DEFAULT 0)");
        // A city points to its country only through country_id with no foreign key, so
        // CITY_SELECT's LEFT JOIN still returns a city whose country row is gone, with the joined
        // columns NULL.
        db.execSQL("CREATE TABLE cities (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, name TEXT,"
                + " local_name TEXT, region TEXT, description TEXT, country_id INTEGER,"
                + " type INTEGER DEFAULT 0, category INTEGER DEFAULT 0, status INTEGER DEFAULT 0,"
                + " level INTEGER DEFAULT 0, region_index INTEGER DEFAULT 0, flag TEXT, path TEXT)");
        // Owners and regions are stored as text keys, not row ids, per map and turn.
        db.execSQL("CREATE TABLE relations (_id INTEGER PRIMARY KEY AUTOINCREMENT, map_id INTEGER,"
                + " turn INTEGER DEFAULT 0, type INTEGER DEFAULT 0, region_key TEXT, owner_key TEXT)");
        // links ties a map to a region row id with an integer value.
        db.execSQL("CREATE TABLE links (_id INTEGER PRIMARY KEY AUTOINCREMENT, map_id INTEGER,"
                + " region_id INTEGER, value INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is one schema version so far: nothing to migrate.
    }

    public SQLiteDatabase getDatabase() {
        // getWritableDatabase opens or creates the file on its first call, running onCreate or
        // onUpgrade as needed, and returns the cached instance afterwards.
        return getWritableDatabase();
    }

    /**
     * Fills the built-in countries, cities and the first game map (named by defaultMapName) in one
     * transaction. Runs on the splash's worker thread; progress goes to the reporter.
     */
    public void create(SplashActivity.SplashLoader.ProgressReporter reporter) {
        // The same text goes with every progress report; only the percent string changes: 0, 30,
        // 60, 100.
        String text = context.getString(StringIds.creatingText);
        // A null reporter is allowed; every report call checks for it.
        if (reporter != null) {
            reporter.report("0", text);
        }
        SQLiteDatabase db = getDatabase();
        // One transaction makes the seeding all or nothing: any exception skips
        // setTransactionSuccessful, and endTransaction in finally rolls back every row inserted so
        // far.
        db.beginTransaction();
        try {
            // Maps each country code to its generated _id so the city loop can fill country_id,
            // which is why countries are inserted first.
            Map<String, Long> countryIds = new HashMap<>();
            for (String[] row : SEED_COUNTRIES) {
                ContentValues values = new ContentValues();
                values.put("ident", row[0]);
                values.put("code", row[0]);
                values.put("name", row[1]);
                // parseInt throws NumberFormatException on a non-numeric seed value, which aborts
                // create and rolls everything back.
                values.put("type", Integer.parseInt(row[2]));
                values.put("category", Integer.parseInt(row[3]));
                values.put("description", row[4]);
                values.put("region", row[5]);
                values.put("subregion", row[6]);
                // The capital name goes into region_code and the capital key into capital_code,
                // for example Bangkok and L_TH03 for Thailand.
                values.put("region_code", row[7]);
                values.put("capital_code", row[8]);
                values.put("neighbours", row[9]);
                values.put("flag_name", row[10]);
                values.put("color", row[11]);
                values.put("kind", 0);
                values.put("status", 0);
                values.put("image_path", "");
                values.put("city_code", "");
                values.put("level", 2);
                values.put("parent_id", 0);
                // insertOrThrow throws SQLException where insert would return -1, so a failed row
                // also rolls the transaction back.
                countryIds.put(row[0], db.insertOrThrow("countries", null, values));
            }
            if (reporter != null) {
                reporter.report("30", text);
            }
            for (String[] row : SEED_CITIES) {
                ContentValues values = new ContentValues();
                values.put("key", row[0]);
                values.put("name", row[1]);
                values.put("local_name", row[2]);
                values.put("region", row[3]);
                values.put("description", "");
                // A country code missing from the map gives a null id, which is stored as a NULL
                // country_id.
                values.put("country_id", countryIds.get(row[4]));
                values.put("level", Integer.parseInt(row[5]));
                // The last two characters of the key become region_index, for example L_TH24 gives
                // 24 and T_OC01 gives 1; a key with fewer than two characters or non-digits there
                // throws and rolls back.
                values.put("region_index", Integer.parseInt(row[0].substring(row[0].length() - 2)));
                values.put("flag", "");
                values.put("path", "");
                db.insertOrThrow("cities", null, values);
            }
            if (reporter != null) {
                reporter.report("60", text);
            }
            // The id 0 is left out by articleValues, so SQLite assigns the _id; the other
            // arguments follow the order readArticle uses, with today's date and the current time
            // in milliseconds.
            db.insertOrThrow("maps", null, articleValues(new Article(0, context.getString(StringIds.defaultMapName),
                    0, DateFormats.today(), 1, 0, 0, 1, System.currentTimeMillis())));
            // Success is marked only after every insert; without it endTransaction would discard
            // all rows.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // 100 is reported only after the commit, so the splash sees completion once the data is
        // stored.
        if (reporter != null) {
            reporter.report("100", text);
        }
    }

    /**
     * Brings an older database up to date. With one schema version there is nothing to change,
     * so it only reports.
     */
    public void update(SplashActivity.SplashLoader.ProgressReporter reporter) {
        // The only work is opening the database between the 0 and 100 reports, which gives
        // SQLiteOpenHelper the chance to run onCreate or onUpgrade.
        String text = context.getString(StringIds.updatingText);
        if (reporter != null) {
            reporter.report("0", text);
        }
        getDatabase();
        if (reporter != null) {
            reporter.report("100", text);
        }
    }

    /**
     * @return the map row, or null
     */
    public Article getArticle(long id) {
        Article article = null;
        // The id is bound as a selection argument rather than concatenated into the SQL.
        Cursor c = getDatabase().query("maps", ARTICLE_COLUMNS, "_id = ?", new String[]{String.valueOf(id)},
                null, null, null);
        try {
            // moveToFirst is false when no row matches, which leaves null; only the first row is
            // read, and _id is unique anyway.
            if (c.moveToFirst()) {
                article = readArticle(c);
            }
        } finally {
            // Closing in finally releases the cursor even when reading a column throws.
            c.close();
        }
        return article;
    }

    /**
     * @return the country row, or null
     */
    public Country getCountry(long id) {
        Country country = null;
        Cursor c = getDatabase().query("countries", COUNTRY_COLUMNS, "_id = ?", new String[]{String.valueOf(id)},
                null, null, null);
        try {
            if (c.moveToFirst()) {
                // Same lookup as getArticle, using readCountry and COUNTRY_COLUMNS.
                country = readCountry(c);
            }
        } finally {
            c.close();
        }
        return country;
    }

    /**
     * Inserts the country when its id is 0, else updates its row.
     * @return the country's id, or -1 when the insert failed
     */
    public long saveCountry(Country country) {
        // Every column except _id is written, so an update overwrites all stored values with the
        // object's, including image.
        ContentValues values = new ContentValues();
        values.put("ident", country.getIdentifier());
        values.put("type", country.getType());
        values.put("description", country.getDescription());
        values.put("kind", country.getKind());
        values.put("status", country.getStatus());
        values.put("name", country.getName());
        values.put("image_path", country.getImagePath());
        values.put("color", country.getColor());
        values.put("code", country.getCode());
        values.put("flag_name", country.getFlagName());
        values.put("region_code", country.getRegionCode());
        values.put("level", country.getLevel());
        values.put("image", country.getImageBytes());
        values.put("region", country.getRegion());
        values.put("subregion", country.getSubregion());
        values.put("neighbours", country.getNeighbours());
        values.put("city_code", country.getCityCode());
        values.put("capital_code", country.getCapitalCode());
        values.put("parent_id", country.getParentId());
        values.put("category", country.getCategory());
        // An id of 0 means the country is not yet stored; the Country object is not changed, so
        // the caller must take the new id from the return value.
        if (country.getId() == 0) {
            return getDatabase().insert("countries", null, values);
        }
        // An update of an id with no row changes nothing yet still returns that id.
        getDatabase().update("countries", values, "_id = ?", new String[]{String.valueOf(country.getId())});
        return country.getId();
    }

    /**
     * @return the new map's id, or -1 when the insert failed
     */
    public long insertArticle(Article article) {
        // Uses insert rather than insertOrThrow, so failure shows as -1 instead of an exception.
        return getDatabase().insert("maps", null, articleValues(article));
    }

    /**
     * Writes every field of the map to its row.
     * @return the map's id
     */
    public long updateArticle(Article article) {
        // The number of changed rows is ignored, so the id is returned whether or not a row
        // matched.
        getDatabase().update("maps", articleValues(article), "_id = ?", new String[]{String.valueOf(article.getId())});
        return article.getId();
    }

    /**
     * Inserts the city when its id is 0, else updates its row. The joined country values are not
     * stored.
     * @return the city's id, or -1 when the insert failed
     */
    public long saveCity(City city) {
        ContentValues values = new ContentValues();
        values.put("key", city.getKey());
        values.put("name", city.getName());
        values.put("local_name", city.getLocalName());
        values.put("region", city.getRegion());
        values.put("description", city.getDescription());
        // country_id is the city's only link to its country.
        values.put("country_id", city.getCountryId());
        values.put("type", city.getType());
        values.put("category", city.getCategory());
        values.put("status", city.getStatus());
        values.put("level", city.getLevel());
        values.put("region_index", city.getRegionIndex());
        values.put("flag", city.getFlag());
        values.put("path", city.getPath());
        // Same insert-or-update rule as saveCountry: id 0 inserts and returns the new id or -1;
        // the City object keeps id 0.
        if (city.getId() == 0) {
            return getDatabase().insert("cities", null, values);
        }
        getDatabase().update("cities", values, "_id = ?", new String[]{String.valueOf(city.getId())});
        return city.getId();
    }

    /**
     * Leaves _id out, so an insert gets a generated id and an update keeps the row's id; the
     * Article's order value goes to the sort column.
     */
    private static ContentValues articleValues(Article article) {
        ContentValues values = new ContentValues();
        values.put("name", article.getName());
        values.put("type", article.getType());
        values.put("date", article.getDate());
        values.put("sort", article.getOrder());
        values.put("state", article.getState());
        values.put("turn", article.getTurn());
        values.put("installed", article.getInstalled());
        values.put("time", article.getTime());
        return values;
    }

    /**
     * Reads a map row selected with ARTICLE_COLUMNS.
     */
    public static Article readArticle(Cursor c) {
        // Indexes 0 to 8 follow ARTICLE_COLUMNS; sort and time are read as long, the other numbers
        // as int.
        return new Article(c.getLong(0), text(c, 1), c.getInt(2), text(c, 3), c.getLong(4), c.getInt(5),
                c.getInt(6), c.getInt(7), c.getLong(8));
    }

    /**
     * Reads a country row selected with COUNTRY_COLUMNS. The drawables start empty.
     */
    public static Country readCountry(Cursor c) {
        // Indexes follow COUNTRY_COLUMNS; the two null arguments between neighbours (16) and
        // city_code (17) are the drawables, not columns.
        return new Country(c.getLong(0), text(c, 1), c.getInt(2), text(c, 3), c.getInt(4), c.getInt(5),
                text(c, 6), text(c, 7), text(c, 8), text(c, 9), text(c, 10), text(c, 11), c.getInt(12),
                c.getBlob(13), text(c, 14), text(c, 15), text(c, 16), null, null, text(c, 17), text(c, 18),
                c.getLong(19), c.getInt(20));
    }

    /**
     * Reads a city row selected with CITY_SELECT.
     */
    public static City readCity(Cursor c) {
        // Indexes 0 to 13 are cities columns and 14 to 17 the joined country name, region,
        // subregion and code, which come out as "" through text when the city has no country.
        return new City(c.getLong(0), text(c, 1), text(c, 2), text(c, 3), text(c, 4), text(c, 5), c.getLong(6),
                c.getInt(7), c.getInt(8), c.getInt(9), c.getInt(10), c.getInt(11), text(c, 12), text(c, 13),
                text(c, 14), text(c, 15), text(c, 16), text(c, 17));
    }

    /**
     * Text of a column, "" for NULL (callers compare the values with equals).
     */
    public static String text(Cursor c, int index) {
        // After reading, NULL and a stored empty string look the same.
        return c.isNull(index) ? "" : c.getString(index);
    }
}
