/*
 * Holds one R.array id constant; the private constructor stops instances being made.
 */
package eu.valriza.game.asiamap;

/**
 * Array resource ids.
 */
public final class ArrayIds {
    public static final int techTypes = R.array.tech_types;

    private ArrayIds() {
    }
}
