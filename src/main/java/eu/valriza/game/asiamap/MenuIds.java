/*
 * Constant holder for the options menu resource id; the private constructor prevents instances.
 */
package eu.valriza.game.asiamap;

/**
 * Menu resource ids.
 */
public final class MenuIds {
    public static final int MAIN = R.menu.main;

    private MenuIds() {
    }
}
