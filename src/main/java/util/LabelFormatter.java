/*
 * Assembles display text for titles, country info, entry labels, country rows, cities, region type
 * labels and distances. The comma-joined forms go through append, which skips null or empty parts
 * and inserts ", " only between kept parts. getTechOptions reads a resource array into {tech type,
 * string id} rows numbered from 1, the numbering toTechType and TechSpinnerAdapter use.
 */
package util;

import android.content.Context;
import android.content.res.TypedArray;

import java.util.Locale;

/**
 * Builds the display texts of maps, countries and cities. Empty parts are left out, so no text
 * starts or ends with a separator.
 */
public class LabelFormatter {

    /**
     * Name with the local name in brackets when it differs, for example "Bangkok (Krung Thep)";
     * just the name otherwise, and "" when both are empty.
     */
    public static String formatTitle(String name, String localName) {
        String title = name != null ? name : "";
        // With name "Bangkok" and local name "Krung Thep" the result is "Bangkok (Krung Thep)". An
        // equal local name adds nothing, and with no name the local name stands alone.
        if (localName != null && !localName.equals("") && !localName.equals(title)) {
            title = title.equals("") ? localName : title + " (" + localName + ")";
        }
        return title;
    }

    public static String formatName(String name, String localName) {
        return formatTitle(name, localName);
    }

    public static String buildTitle(String name, String localName) {
        return formatTitle(name, localName);
    }

    /**
     * Country info: the name (the code when there is no name), then the region and subregion,
     * separated by ", ", for example "Thailand, Southeast Asia".
     */
    public static String formatInfo(Context context, String name, String region, String subregion, String code) {
        StringBuilder text = new StringBuilder();
        // The code stands in only for a null or empty name. So name "", region "Asia" and code
        // "TH" give "TH, Asia".
        append(text, name != null && !name.equals("") ? name : code);
        append(text, region);
        append(text, subregion);
        return text.toString();
    }

    public static String formatLabel(Context context, String name, String prefix, String suffix, String code) {
        return formatInfo(context, name, prefix, suffix, code);
    }

    /**
     * Label of a country or city entry: its name, or its description when it has no name.
     * Status and category do not change the text, so the label of a named entry is its name.
     */
    public static String formatLabel(Context context, int status, int category, String name, String description) {
        // An empty name counts as missing, so the description is used; a null description becomes
        // "".
        if (name != null && !name.equals("")) return name;
        return description != null ? description : "";
    }

    /**
     * Country row label: the name followed by its code in brackets, for example "Thailand (TH)".
     * The country code is shown, or the code when the country code is empty.
     */
    public static String formatCountry(Context context, int kind, String name, String code, String countryCode) {
        // With name "Thailand", code "THA" and country code "TH" the row is "Thailand (TH)". An
        // empty country code shows "Thailand (THA)", and an empty name with a code shows just the
        // code.
        String shownCode = countryCode != null && !countryCode.equals("") ? countryCode : code;
        String text = name != null ? name : "";
        if (shownCode != null && !shownCode.equals("")) {
            text = text.equals("") ? shownCode : text + " (" + shownCode + ")";
        }
        return text;
    }

    /**
     * City with its region, for example "Chiang Mai, North"; just the name without a region.
     */
    public static String formatCity(String name, String region) {
        StringBuilder text = new StringBuilder();
        append(text, name);
        append(text, region);
        return text.toString();
    }

    /**
     * Two-digit region index, followed by the status in brackets when it is not 0, for example
     * "03" or "16 (1)".
     */
    public static String formatTypeLabel(int regionIndex, int status) {
        // A status of 0 adds nothing, so index 3 gives "03", and index 16 with status 1 gives "16
        // (1)".
        String text = String.format(Locale.US, "%02d", regionIndex);
        if (status != 0) text += " (" + status + ")";
        return text;
    }

    /**
     * Distance in whole kilometres, for example "125 km".
     */
    public static String formatDistance(Context context, double distance) {
        // %.0f rounds half up, so 124.5 becomes "125 km" and 124.4 becomes "124 km".
        return String.format(Locale.US, "%.0f km", distance);
    }

    /**
     * Tech options from a typed array of string resources: row i is {i + 1, string id}, so the
     * first entry is tech type 1.
     */
    public static int[][] getTechOptions(Context context, int arrayRes) {
        TypedArray array = context.getResources().obtainTypedArray(arrayRes);
        try {
            // A missing entry yields string id 0. Recycling in finally returns the TypedArray even
            // when reading fails.
            int[][] options = new int[array.length()][];
            for (int i = 0; i < array.length(); i++) {
                options[i] = new int[]{i + 1, array.getResourceId(i, 0)};
            }
            return options;
        } finally {
            array.recycle();
        }
    }

    private static void append(StringBuilder text, String part) {
        // Because parts are skipped before any separator is written, no output begins or ends with
        // ", ".
        if (part == null || part.equals("")) return;
        if (text.length() > 0) text.append(", ");
        text.append(part);
    }
}
