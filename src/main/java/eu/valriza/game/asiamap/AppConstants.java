/*
 * Gathers R.layout ids under constant names so the screens refer to their layouts through one
 * class; the private constructor stops instances being made.
 */
package eu.valriza.game.asiamap;

/**
 * Layout resource ids of the splash, the lists and the dialogs.
 */
public final class AppConstants {
    public static final int ITEM_FRAGMENT = R.layout.fragment_items;
    public static final int ITEM_ROW_LAYOUT = R.layout.list_item_country;
    public static final int cityListDialog = R.layout.dialog_city_list;
    public static final int cityListRow = R.layout.list_item_city_dialog;
    public static final int fragment_city_list = R.layout.fragment_city_list;
    public static final int fragment_debug = R.layout.fragment_debug;
    public static final int list_item_city = R.layout.list_item_city;
    public static final int splash = R.layout.splash;

    private AppConstants() {
    }
}
