/*
 * Static helpers that the ad code calls: a connectivity check, interstitial pacing and banner-size
 * storage through AppPreferences, and the text of a consent FormError. Each preference call opens
 * its own AppPreferences, so nothing is held between calls.
 */
package ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.ump.FormError;

import settings.AppPreferences;
import util.DateFormats;

/**
 * Helpers for the ad code: network check, the stored interstitial show time and banner size, and
 * the text of a consent error.
 */
public class ErrorFormatter {

    /**
     * True when a network connection is up. Any exception gives false.
     */
    public static boolean isOnline(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // A network that exists but is not connected still counts as offline.
            return (info != null && info.isConnected());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when more than duration ms have passed since the interstitial was last shown, as stored
     * by saveScreenShowTime. Before any show the stored time is 0, so it is due. With force it is
     * due whatever the stored time.
     */
    public static boolean isScreenAdDue(Context context, boolean force, long duration) {
        if (force)
            return true;
        AppPreferences pref = new AppPreferences(context);
        long lastShowTime = pref.getLong(AppPreferences.KEY_LAST_SCREEN_AD_TIME);
        // The comparison is strictly greater: with a duration of 60000, a last show at 1000000 and
        // now at 1050000, only 50000 has passed, so the ad is not due.
        return (DateFormats.now() - lastShowTime) > duration;
    }

    /**
     * Stores the banner size AdController picked, read back at the next start to rotate it.
     */
    public static void saveBannerSize(Context context, int bannerSize) {
        AppPreferences pref = new AppPreferences(context);
        pref.putInt(AppPreferences.KEY_BANNER_SIZE, bannerSize);
    }

    /**
     * Stores now as the time the interstitial was last shown.
     */
    public static void saveScreenShowTime(Context context) {
        AppPreferences pref = new AppPreferences(context);
        // Call this whenever the interstitial shows; otherwise isScreenAdDue keeps measuring from
        // the older time.
        pref.putLong(AppPreferences.KEY_LAST_SCREEN_AD_TIME, DateFormats.now());
    }

    /**
     * The message of a consent error, or "" when there is none. Never null.
     */
    public static String format(FormError lastError) {
        if (lastError == null || lastError.getMessage() == null)
            return "";
        return lastError.getMessage();
    }
}
