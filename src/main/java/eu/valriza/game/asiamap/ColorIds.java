/*
 * Gathers the map's colour resource ids under short constant names, so drawing code names a colour
 * through one class instead of the generated R class. Each value is an int resource id, not an
 * ARGB colour. It must be resolved through the resources, for example with ContextCompat.getColor,
 * before it is used to paint. Renaming a colour resource makes this class fail to build, since
 * each constant reads its R.color field.
 */
package eu.valriza.game.asiamap;

/**
 * Colour resource ids of the game map.
 */
public final class ColorIds {
    /**
     * The constants are in alphabetical order. The BUTTON_, SELECTED_ and OCEAN_ groups point at
     * separate resources, so each one can be recoloured alone.
     */
    public static final int ALLIANCE = R.color.alliance;
    public static final int AREA_DEFAULT = R.color.area_default;
    public static final int BORDER = R.color.border;
    public static final int BORDER_HIGHLIGHT = R.color.border_highlight;
    public static final int BUTTON_ACTIVE = R.color.button_active;
    public static final int BUTTON_NORMAL = R.color.button_normal;
    public static final int BUTTON_OUTLINE = R.color.button_outline;
    public static final int BUTTON_SELECTED = R.color.button_selected;
    public static final int CONQUER_NEUTRAL = R.color.conquer_neutral;
    public static final int COUNTRY_DEFAULT = R.color.country_default;
    public static final int HIGHLIGHT_OUTLINE = R.color.highlight_outline;
    public static final int LIGHT_FILL = R.color.light_fill;
    public static final int NEUTRAL_DEFAULT = R.color.neutral_default;
    public static final int NEUTRAL_FILL = R.color.neutral_fill;
    public static final int OCEAN_BOTTOM = R.color.ocean_bottom;
    public static final int OCEAN_TOP = R.color.ocean_top;
    public static final int PACT = R.color.pact;
    public static final int PANEL = R.color.panel;
    public static final int PEACE = R.color.peace;
    public static final int SELECTED_CONQUER = R.color.selected_conquer;
    public static final int SELECTED_SELECT = R.color.selected_select;
    public static final int SELECTED_WATER = R.color.selected_water;
    public static final int SELF_PRIMARY = R.color.self_primary;
    public static final int SELF_SECONDARY = R.color.self_secondary;
    public static final int SPECIAL_FILL = R.color.special_fill;
    public static final int WAR = R.color.war;

    /**
     * Private, so the class only holds constants and is never instantiated.
     */
    private ColorIds() {
    }
}
