/*
 * Turns int and long values into plain decimal text through String.valueOf, with no grouping or
 * locale handling.
 */
package app.util;

/**
 * Number formatting for the toString texts of the app.track values.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * Plain decimal digits with no grouping, for example "-42".
     */
    public static String formatInt(int value) {
        return String.valueOf(value);
    }

    /**
     * Same as formatInt for long values, for example 9000000000 gives "9000000000".
     */
    public static String formatLong(long value) {
        return String.valueOf(value);
    }
}
