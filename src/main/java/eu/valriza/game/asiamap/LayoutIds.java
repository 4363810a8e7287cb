/*
 * Constant holder that gives the app's own names to generated layout resource ids, so screens
 * refer to LayoutIds rather than to R directly; the private constructor keeps it from being
 * instantiated.
 */
package eu.valriza.game.asiamap;

/**
 * Layout resource ids of the main activity and the country editor.
 */
public final class LayoutIds {
    public static final int ACTIVITY_MAIN = R.layout.activity_main;
    /**
     * Resolves to the same layout as ACTIVITY_MAIN.
     */
    public static final int ACTIVITY_MAIN_FALLBACK = R.layout.activity_main;
    public static final int mapEdit = R.layout.map_edit;
    public static final int fragment_maps = R.layout.fragment_maps;
    public static final int list_item_article = R.layout.list_item_article;
    public static final int fragment_map_details = R.layout.fragment_map_details;
    public static final int fragment_city = R.layout.fragment_city;
    public static final int fragment_text = R.layout.fragment_text;
    public static final int cityFilterDialog = R.layout.dialog_city_filter;

    private LayoutIds() {
    }
}
