/*
 * Extends DatabaseHelper so that every step reports to an AsiaMapLoader.LoadListener. The
 * constructor opens the database, which runs onCreate and so onFinished the first time, then sends
 * onUpdated, or onError if opening throws. create and update wrap the base work, catch any
 * exception and post the outcome through callbackHandler, so each call gives the listener either
 * onPrepared or onReset, or onError. With no listener every report is skipped.
 */
package data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import eu.valriza.game.asiamap.AsiaMapLoader;
import eu.valriza.game.asiamap.SplashActivity;

/**
 * The app's database helper. It opens the database at once and tells the load listener (which may
 * be null) how the splash must go on: onFinished when the database is new and create must fill
 * it, then onUpdated when it is open; onPrepared when create has ended and onReset when update
 * has ended, or onError.
 */
public class AppDbHelper extends DatabaseHelper {
    private AsiaMapLoader.LoadListener listener;
    private Handler callbackHandler;

    /**
     * create and update run on a worker thread; their callbacks are posted to createCallback, or
     * to the main thread when it is null. The callbacks of the constructor come on the caller's
     * thread.
     */
    public AppDbHelper(Context context, Handler createCallback, AsiaMapLoader.LoadListener listener) {
        super(context);
        this.listener = listener;
        // The main looper is the default, so a worker can call create or update without a handler
        // and the listener still runs on the UI thread.
        this.callbackHandler = createCallback != null ? createCallback : new Handler(Looper.getMainLooper());
        try {
            // The listener field is assigned above before this call because onCreate, which may
            // run inside it, reads that field.
            getDatabase();
            if (listener != null) {
                listener.onUpdated();
            }
        } catch (Exception e) {
            if (listener != null) {
                // Only the exception message goes out, prefixed with open= to name the step; a
                // message-less exception gives "open=null".
                listener.onError("open=" + e.getMessage());
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tables are made first, so onFinished is heard only once the schema exists; it runs
        // during the open, on the constructor's thread.
        super.onCreate(db);
        if (listener != null) {
            listener.onFinished();
        }
    }

    @Override
    public void create(SplashActivity.SplashLoader.ProgressReporter reporter) {
        try {
            super.create(reporter);
            notifyListener(true, null);
        } catch (Exception e) {
            notifyListener(true, "create=" + e.getMessage());
        }
    }

    @Override
    public void update(SplashActivity.SplashLoader.ProgressReporter reporter) {
        try {
            super.update(reporter);
            notifyListener(false, null);
        } catch (Exception e) {
            notifyListener(false, "update=" + e.getMessage());
        }
    }

    /**
     * Posts onPrepared (after create) or onReset (after update), or onError with the text.
     */
    private void notifyListener(final boolean created, final String error) {
        // The listener is copied into a final local for the Runnable, which runs later on the
        // handler's thread.
        final AsiaMapLoader.LoadListener target = listener;
        if (target == null) {
            return;
        }
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                // An error takes precedence over created, so a failed create reports only onError
                // and never onPrepared.
                if (error != null) {
                    target.onError(error);
                } else if (created) {
                    target.onPrepared();
                } else {
                    target.onReset();
                }
            }
        });
    }
}
