/*
 * Logs a "$ACTION" entry naming the activity's simple class name at LOG_LEVEL 4 through the
 * application's logger. Nothing is logged when the application is not a BaseApplication.
 */
package utils;

import android.app.Activity;

import eu.valriza.game.asiamap.BaseApplication;

/**
 * Records user actions in the app's log.
 */
public class AnalyticsHelper {

    /** Log level of user actions (the statistics level). */
    public static final int LOG_LEVEL = 4;

    /**
     * Logs that the user confirmed an action in this activity.
     */
    public static void logAction(Activity activity) {
        if (activity.getApplication() instanceof BaseApplication) {
            ((BaseApplication) activity.getApplication()).getLogger()
                    .log("$ACTION " + activity.getClass().getSimpleName(), LOG_LEVEL);
        }
    }
}
