/*
 * Wraps one private SharedPreferences file behind typed getters and putters and gathers, as
 * constants grouped by screen, every key the screens use. Reads fall back to fixed defaults,
 * except getString, whose default comes from the caller. Writes go through apply(), so a value is
 * visible to reads in this process at once, is written to disk in the background, and reports no
 * failure.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings, kept in the "localPreferences" shared preferences file. Keys that
 * were never written read as 0, "" (or the given default) and false, except KEY_STORAGE_ACCESS,
 * which reads true until it is stored as false.
 */
public class AppPreferences {

    public static final String PREFERENCES_NAME = "localPreferences";

    // main activity
    public static final String KEY_CURRENT_SCREEN = "current_screen";
    // The map the main activity shows, which the splash preloads.
    public static final String KEY_CURRENT_MAP = "current_map";
    public static final String KEY_SAVED_TIME = "saved_time";
    public static final String KEY_GAME_ID = "game_id";
    public static final String KEY_DEBUG_MENU = "debug_menu";
    public static final String KEY_DEBUG_MENU_TIME = "debug_menu_time";
    public static final String KEY_STORAGE_ACCESS = "storage_access";
    public static final String KEY_RESTART_ACTION = "restart_action";
    public static final String KEY_ACTIVE = "active";
    // country list
    public static final String KEY_SEARCH_QUERY = "items_search_query";
    public static final String KEY_SEARCH_MODE = "items_search_mode";
    public static final String KEY_SORT_ORDER = "items_sort_order";
    public static final String KEY_SCROLL_POSITION = "items_scroll_position";
    public static final String KEY_LIST_INDEX = "items_list_index";
    public static final String KEY_SORT_INDEX = "items_sort_index";
    public static final String KEY_TYPE_INDEX = "items_type_index";
    public static final String KEY_REGION_INDEX = "items_region_index";
    // city list
    public static final String CITY_SEARCH_TEXT = "city_search_text";
    public static final String CITY_FILTER_MODE = "city_filter_mode";
    public static final String CITY_SORT_MODE = "city_sort_mode";
    public static final String CITY_SCROLL_POSITION = "city_scroll_position";
    public static final String CITY_SAVED_INDEX = "city_saved_index";
    public static final String CITY_SAVED_COUNT = "city_saved_count";
    public static final String CITY_SELECTED_ID = "city_selected_id";
    // country editor
    public static final String KEY_MAP_ID = "edit_map_id";
    public static final String KEY_CITY_ID = "edit_city_id";
    public static final String KEY_FILTER_ID = "edit_filter_id";
    public static final String KEY_PARENT_ID = "edit_parent_id";
    public static final String KEY_NAME = "edit_name";
    public static final String KEY_COUNTRY_CODE = "edit_country_code";
    public static final String KEY_COLOR = "edit_color";
    public static final String KEY_IMAGE_PATH = "edit_image_path";
    // debug panel
    public static final String DEBUG_CONFIG = "debug_config";
    // map view zoom levels (stored as text)
    public static final String KEY_FLAG_ZOOM = "flag_zoom";
    public static final String KEY_NAME_ZOOM = "name_zoom";
    public static final String KEY_BORDER_ZOOM = "border_zoom";
    // ads
    public static final String KEY_BANNER_SIZE = "banner_size";
    public static final String KEY_LAST_SCREEN_AD_TIME = "last_screen_ad_time";

    /**
     * Fetched once in the constructor. Every instance opened on the same file name reads and
     * writes the same stored values.
     */
    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Nothing in the app needs a storage permission, so KEY_STORAGE_ACCESS is true unless it was
     * stored as false. Every other absent key is false.
     */
    public boolean getBoolean(String key) {
        // The constant comes first in the equals call, so a null key gives a false default instead
        // of an exception in the comparison.
        return preferences.getBoolean(key, KEY_STORAGE_ACCESS.equals(key));
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public long getLong(String key) {
        return preferences.getLong(key, 0L);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putInt(String key, int value) {
        // Each put opens its own editor and applies at once, so several values written in a row
        // are separate writes, not one batch.
        preferences.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Stores the active flag under KEY_ACTIVE.
     */
    public void setActive(boolean active) {
        preferences.edit().putBoolean(KEY_ACTIVE, active).apply();
    }
}
