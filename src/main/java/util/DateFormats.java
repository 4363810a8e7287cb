/*
 * Turns the system clock into text. now() reads the current time in milliseconds, and currentTime
 * and getActualTimeD return the same value. Each formatting helper builds a new Locale.US
 * SimpleDateFormat for its pattern, so no formatter state is shared between calls. timestamp() and
 * today() format the current time, while formatTime and format(long, String) accept any time.
 */
package util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Clock and date text helpers. Every time is in milliseconds since the epoch, and text is
 * formatted in the default time zone with Locale.US digits.
 */
public class DateFormats {

    /** Pattern of the date stored with an article, for example "2024-03-15". */
    public static final String DATE_PATTERN = "yyyy-MM-dd";

    /**
     * Current time in milliseconds.
     */
    public static long now() {
        return System.currentTimeMillis();
    }

    public static long currentTime() {
        return now();
    }

    public static long getActualTimeD() {
        return now();
    }

    /**
     * Formats the current time with the pattern, for example "yyyy-MM-dd_hh-mm-ss".
     */
    public static String format(String pattern) {
        return format(now(), pattern);
    }

    /**
     * Formats a time in milliseconds with a SimpleDateFormat pattern.
     */
    public static String format(long time, String pattern) {
        // A fresh SimpleDateFormat is built on every call because that class keeps mutable parsing
        // state and sharing one instance across threads is not safe.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
    }

    /**
     * Time of day of a time in milliseconds, as "HH:mm:ss".
     */
    public static String formatTime(long time) {
        return format(time, "HH:mm:ss");
    }

    /**
     * Current time as digits only, for example "20240315143005", for unique names.
     */
    public static String timestamp() {
        // HH is the 24-hour clock, so 2:30:05 pm on 15 March 2024 gives 20240315143005, and within
        // one time zone these digits sort in time order.
        return format("yyyyMMddHHmmss");
    }

    /**
     * Today's date in DATE_PATTERN, the form an article's date is stored in.
     */
    public static String today() {
        return format(DATE_PATTERN);
    }
}
