/*
 * Writes the app's restart state into AppPreferences and passes two Activity lifecycle questions
 * straight through, so callers reach both through one static helper.
 */
package utils;

import android.app.Activity;
import android.content.Context;

import settings.AppPreferences;

/**
 * Stores the restart state and answers whether an activity is going away.
 */
public class StatusReporter {

    /**
     * Stores state as AppPreferences.KEY_RESTART_ACTION: 0 none, 1 running, 2 restart requested
     * (the main activity leaves 2 in place when it stops).
     */
    public static void setState(Context context, int state) {
        // The int is stored exactly as given; nothing here limits it to the three states listed
        // above.
        new AppPreferences(context).putInt(AppPreferences.KEY_RESTART_ACTION, state);
    }

    public static boolean isFinishing(Activity activity) {
        return activity.isFinishing();
    }

    public static boolean isDestroyed(Activity activity) {
        return activity.isDestroyed();
    }
}
