/*
 * Holds one overlay button as plain public fields, with no behaviour beyond the constructor. It
 * also gathers the int codes the map screen compares against: show levels, button modes, flag
 * levels, layers, groups, ids and country data actions. Whether a button is visible follows from
 * comparing its mode with the current map level, as the comments below set out.
 */
package widgets;

import android.graphics.Bitmap;

/**
 * A button of the map overlay: its id, group, caption and mode, its screen box and icons, and
 * whether it takes touches.
 */
public class MapButton {

    // Map show levels: the bars and the MODE_TOP buttons show while the level is below
    // MAP_LEVEL_BARS. A button shows while its mode is above the level.
    public static final int MAP_LEVEL_DEFAULT = 0;
    /**
     * Worked example: at MAP_LEVEL_DEFAULT (0) a MODE_TOP button (1) shows, since 1 is above 0. At
     * MAP_LEVEL_BARS (1) it hides, since 1 is not above 1. A MODE_ALWAYS button (100) shows at
     * both levels.
     */
    public static final int MAP_LEVEL_BARS = 1;

    // Button modes. MODE_TOP is above MAP_LEVEL_DEFAULT only; the others are above every level.
    public static final int MODE_TOP = 1;
    public static final int MODE_ALWAYS = 100;
    public static final int MODE_VALUES = 101;
    public static final int MODE_TUTORIAL = 102;

    // Flag show levels: below PANEL the values panel shows, below EVENTS the event bar, below
    // LABELS the region labels.
    public static final int FLAG_LEVEL_PANEL = 1;
    public static final int FLAG_LEVEL_EVENTS = 2;
    /**
     * At flag level 2 the values panel is hidden (2 is not below 1) and the event bar is hidden (2
     * is not below 2), while the region labels show (2 is below 3). At level 0 all three show.
     */
    public static final int FLAG_LEVEL_LABELS = 3;

    // Map layers; 0 is left out, since setMapLayer(0) keeps the current layer.
    public static final int LAYER_DEFAULT = 1;
    public static final int LAYER_LOG = 2;
    public static final int LAYER_VALUES = 3;

    // Button groups
    public static final int GROUP_BASIC = 1;
    public static final int GROUP_VALUES = 2;
    public static final int GROUP_TUTORIAL = 3;
    public static final int GROUP_SELECT = 4;
    public static final int GROUP_CONQUER = 5;
    public static final int GROUP_PAN = 6;
    public static final int GROUP_ALWAYS = 7;

    // Button ids. 0 stands for the map itself, and 1, 2, 3, 1000000 and 1000001 are other events
    // the map view reports, so the ids start at 11. ID_PROVINCE stands for a tap on a province
    // in a tutorial step and has no button.
    public static final int ID_STATUS = 11;
    public static final int ID_EMPTY = 12;
    public static final int ID_MAP = 13;
    public static final int ID_LEVEL = 14;
    public static final int ID_SET = 15;
    public static final int ID_VALUES = 16;
    public static final int ID_MODE_SELECT = 17;
    public static final int ID_MODE_CONQUER = 18;
    public static final int ID_MODE_PAN = 19;
    public static final int ID_PREVIOUS = 20;
    public static final int ID_NEXT = 21;
    public static final int ID_MAP_MODE = 22;
    public static final int ID_FLAG_MODE = 23;
    public static final int ID_TUTORIAL_NEXT = 24;
    public static final int ID_VALUES_NEXT = 25;
    /**
     * A new id must stay clear of 0, 1, 2, 3, 1000000 and 1000001, which the map view reports as
     * other events, and of the ids already used here.
     */
    public static final int ID_PROVINCE = 26;

    // Country data actions of MapView.updateCountryData
    public static final int ACTION_NAME = 1;
    public static final int ACTION_DESCRIPTION = 2;
    public static final int ACTION_LIST = 3;

    public int id;
    public int group;
    public String text;
    public int mode;
    /**
     * The screen box is given as left, top, right and bottom, in that order, both here and in the
     * constructor's parameters.
     */
    public float left;
    public float top;
    public float right;
    public float bottom;
    public Bitmap icon;
    public Bitmap iconAlt;
    public Bitmap iconExtra;
    public boolean enabled;

    public MapButton(int id, int group, String text, int mode, float left, float top, float right, float bottom, Bitmap icon, Bitmap iconAlt, Bitmap iconExtra, boolean enabled) {
        this.id = id;
        this.group = group;
        this.text = text;
        this.mode = mode;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.icon = icon;
        this.iconAlt = iconAlt;
        this.iconExtra = iconExtra;
        this.enabled = enabled;
    }
}
