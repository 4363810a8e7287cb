/*
 * Keeps app-wide state for the game: it wraps the base context through LocaleContextWrapper, and
 * in onCreate it creates a GameState logger and an AsiaMapLoader. It also holds one database
 * helper and a flag for whether ads are allowed. The helper exists only after initDatabase or
 * reload, so getDatabase and getDbHelper need one of those calls first. Without one,
 * createDatabase and updateDatabase simply skip their work. Subclasses such as TMApplication reach
 * the logger through getLogger.
 */
package eu.valriza.game.asiamap;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import ads.AdEvent;
import data.AppDbHelper;
import data.DatabaseHelper;
import logging.GameState;
import settings.LocaleContextWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseApplication extends Application {
    private DatabaseHelper dbHelper;
    /**
     * Lists keyed by an activity's canonical class name, the key that attach, saveState and onExit
     * look up, so all instances of one activity class share one entry.
     */
    private Map activityHandlers = new HashMap();

    private GameState logger;

    private AsiaMapLoader cacheManager;

    /**
     * Starts false; SplashActivity sets it once loading has finished and reads it in its consent
     * callback.
     */
    private boolean adsAllowed;

    @Override
    protected void attachBaseContext(Context base) {
        // The wrapped context becomes the application's base context, which Android sets before
        // onCreate runs.
        super.attachBaseContext(LocaleContextWrapper.wrap(base));
    }

    public void setAdsAllowed(boolean status) {
        adsAllowed = status;
    }

    public boolean isAdsAllowed() {
        return adsAllowed;
    }

    public void initDatabase(Context context, Handler createCallback, AsiaMapLoader.LoadListener listener) {
        // Replaces any previous helper, and onStart is sent only after the new helper is assigned,
        // so a listener reacting to it already sees that helper.
        dbHelper = new AppDbHelper(context, createCallback, listener);
        if (listener != null) {
            listener.onStart();
        }
    }

    public SQLiteDatabase getDatabase() {
        return dbHelper.getDatabase();
    }

    public DatabaseHelper getDbHelper() {
        return dbHelper;
    }

    public GameState getLogger() {
        return logger;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger = new GameState();
        cacheManager = new AsiaMapLoader(getApplicationContext());
    }

    public AsiaMapLoader getCacheManager() {
        return cacheManager;
    }

    public void reload(Context context, Handler createCallback) {
        dbHelper = null;
        dbHelper = new AppDbHelper(context, createCallback, null);
    }

    /**
     * Does nothing until initDatabase or reload has set a helper. The same holds for
     * updateDatabase.
     */
    public void createDatabase(SplashActivity.SplashLoader.ProgressReporter listener) {
        if (dbHelper != null) {
            dbHelper.create(listener);
        }
    }

    public void updateDatabase(SplashActivity.SplashLoader.ProgressReporter listener) {
        if (dbHelper != null) {
            dbHelper.update(listener);
        }
    }

    public void attach(Activity activity, Handler activeCallback) {
        List list = null;
        String key = activity.getClass().getCanonicalName();
        list = (List) activityHandlers.get(key);
        if (list != null) {
            for (Object handler : list) {
                throw null;
            }
        }
    }

    public void saveState(Activity activity) {
        List list = null;
        String key = activity.getClass().getCanonicalName();
        list = (List) activityHandlers.get(key);
        if (list != null) {
            for (Object handler : list) {
                throw null;
            }
        }
    }

    public void onExit(Activity activity) {
        String key = activity.getClass().getCanonicalName();
        List list = (List) activityHandlers.get(key);
        if (list != null) {
            for (Object handler : list) {
                throw null;
            }
        }
    }

    public interface AdEventListener {
        void onAdEvent(AdEvent state);
    }
}
