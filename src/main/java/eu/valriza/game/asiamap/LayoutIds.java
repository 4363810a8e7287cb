package eu.valriza.game.asiamap;

/**
 * Layout resource ids of the main activity and the country editor.
 */
public final class LayoutIds {
    public static final int ACTIVITY_MAIN = R.layout.activity_main;
    public static final int ACTIVITY_MAIN_FALLBACK = R.layout.activity_main;
    public static final int mapEdit = R.layout.map_edit;

    private LayoutIds() {
    }
}
