/*
 * Returns the context it is given unchanged, so callers get the same resources and locale as
 * without it.
 */
package settings;

import android.content.Context;

/**
 * Gives activities and the application the context to use for resources. The app has no locale
 * setting, so the context keeps the device's default locale and is returned as it is.
 */
public class LocaleContextWrapper {

    public static Context wrap(Context context) {
        return context;
    }
}
