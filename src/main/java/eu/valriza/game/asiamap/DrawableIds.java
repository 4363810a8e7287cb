/*
 * Collects the drawable resource ids of the map icons and the list placeholder under constant
 * names, in a class that cannot be instantiated.
 */
package eu.valriza.game.asiamap;

/**
 * Drawable resource ids; the map icons are bitmaps, since they are decoded with BitmapFactory.
 */
public final class DrawableIds {
    public static final int ICON_FLAG = R.drawable.icon_flag;
    public static final int ICON_MAP = R.drawable.icon_map;
    public static final int ICON_MAP_STATUS = R.drawable.icon_map_status;
    public static final int ICON_SHIELD = R.drawable.icon_shield;
    public static final int ICON_STAR = R.drawable.icon_star;
    public static final int ICON_STATUS_OFF = R.drawable.icon_status_off;
    public static final int ICON_STATUS_ON = R.drawable.icon_status_on;
    public static final int ICON_TOWER = R.drawable.icon_tower;
    public static final int ICON_VALUES = R.drawable.icon_values;
    /**
     * Both names hold the same resource id, so callers using either spelling get the same
     * placeholder image.
     */
    public static final int listPlaceholder = R.drawable.list_placeholder;
    public static final int list_placeholder = R.drawable.list_placeholder;

    private DrawableIds() {
    }
}
