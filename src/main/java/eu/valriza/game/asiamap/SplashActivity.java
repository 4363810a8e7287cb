/*
 * Splash screen that waits for ad consent, an app open ad and database preparation before it
 * starts MainActivity. onCreate registers for consent results and asks TMApplication to show an
 * app open ad. onConsentUpdated then either opens MainActivity at once or builds a LoadListener
 * and starts the database, and that listener's callbacks drive runLoadStep through the create,
 * update and load tasks. Each task is a SplashLoader running as an AsyncTask that reports progress
 * to the status and percent views. MainActivity opens once loading has finished and either an ad
 * event has arrived or the database was new, in either order, or when the skip button is pressed.
 */
package eu.valriza.game.asiamap;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ads.AdEvent;
import model.Region;
import settings.AppPreferences;
import util.BitmapLoader;
import util.ImageUtils;

public class SplashActivity extends AppCompatActivity implements AdController.ConsentListener {

    /**
     * Set by any ad event from showAppOpenAd; together with mainReady it decides when MainActivity
     * opens.
     */
    private boolean initDone = false;
    /**
     * Set through onFinished. It decides whether step 0 runs the create task, and it lets onLoaded
     * open MainActivity without waiting for an ad event.
     */
    private boolean databaseNew = false;
    private boolean configReady = false;
    /**
     * databaseOpen and pendingLoad are set by onUpdated and onStart, and runLoadStep is first
     * called only once both are true, by whichever of those callbacks comes second.
     */
    private boolean databaseOpen = false;
    private boolean pendingLoad = false;
    private boolean mainReady = false;
    private boolean createDone = false;
    /**
     * Next step for runLoadStep: 0 is create, 1 is update, 2 is load, and 3 or more means nothing
     * is left.
     */
    private int loadStep = 0;
    /**
     * Guards openMainActivity so MainActivity is started only once; onResume clears it to allow
     * reopening.
     */
    private boolean opened = false;
    private boolean adRequested = false;
    private Button skipButton = null;
    private TextView messageView = null;
    private BaseApplication.AdEventListener initListener;
    private SplashLoader loadTask = null;
    private AsiaMapLoader.LoadListener loadListener;
    private TMApplication app;

    /**
     * Each call advances loadStep before starting a task, so when a listener callback calls
     * runLoadStep again after that task, it moves on to the next step. Calls after step 2 do
     * nothing.
     */
    private void runLoadStep() {
        switch (loadStep) {
            case 0:
                loadStep = 1;
                // Without databaseNew the create task is skipped, and the recursive call runs step
                // 1 at once so the update still starts.
                if (databaseNew)
                    runCreateTask();
                else
                    runLoadStep();
                break;
            case 1:
                loadStep = 2;
                runUpdateTask();
                break;
            case 2:
                loadStep = 3;
                runLoadTask();
                break;
            default:
                break;
        }
    }

    public void runCreateTask() {
        try {
            // The create task gets no listener, so an error from it never reaches onError.
            new SplashLoader(getApplicationContext(), null, LoadMode.A_CREATE).execute();
        } catch (Exception ex) {
        }
    }

    public void runLoadTask() {
        try {
            new SplashLoader(getApplicationContext(), loadListener, LoadMode.C_LOAD).execute();
        } catch (Exception ex) {
        }
    }

    public void runUpdateTask() {
        try {
            new SplashLoader(getApplicationContext(), loadListener, LoadMode.D_UPDATE_AFTER_OPEN_OR_UPDATE).execute();
        } catch (Exception ex) {
        }
    }

    public void openMainActivity() {
        if (opened) {
            return;
        }
        opened = true;
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onConsentUpdated() {
        // The database is started only while ads are not yet marked allowed, and only on the first
        // such call. If ads are already allowed and nothing has been started, MainActivity opens
        // straight away.
        if (!app.isAdsAllowed() && !adRequested) {
            adRequested = true;
            // This listener goes to the database helper through initDatabase and to the cache
            // manager in the load task; its callbacks advance runLoadStep and end the splash.
            loadListener = new AsiaMapLoader.LoadListener() {
                @Override
                public void onStart() {
                    pendingLoad = true;
                    if (databaseOpen) {
                        runLoadStep();
                    }
                }

                @Override
                public void onPrepared() {
                    createDone = true;
                    runLoadStep();
                }

                @Override
                public void onLoaded() {
                    // Opens MainActivity now only if an ad event (initDone) or databaseNew came
                    // first. Otherwise mainReady lets initListener or onResume open it later, and
                    // the skip button appears.
                    if (initDone || databaseNew) {
                        // Clearing the cache manager's listener detaches this activity's callbacks
                        // before it finishes.
                        app.getCacheManager().setListener(null);
                        openMainActivity();
                    }
                    mainReady = true;
                    app.setAdsAllowed(true);
                    skipButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onUpdated() {
                    databaseOpen = true;
                    if (pendingLoad) {
                        runLoadStep();
                    }
                }

                @Override
                public void onReset() {
                    runLoadStep();
                }

                @Override
                public void onFinished() {
                    databaseNew = true;
                }

                @Override
                public void onClosed() {
                    configReady = true;
                }

                @Override
                public void onError(String text) {
                    messageView.setVisibility(View.VISIBLE);
                    messageView.setText(text);
                    skipButton.setVisibility(View.VISIBLE);
                    // The text is shown both in messageView and in a dialog. For a task error it
                    // has the form mode=message, such as LOAD= followed by the exception message.
                    ImageUtils.showMessage(SplashActivity.this, getResources().getString(StringIds.errorTitle), text);
                }
            };
            // initDatabase calls onStart right away, which sets pendingLoad before any task runs.
            app.initDatabase(getApplicationContext(), null, loadListener);
        } else if (!adRequested) {
            openMainActivity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            AppPreferences appPreferences = new AppPreferences(this);
            appPreferences.setActive(false);
            setContentView(AppConstants.splash);
            app = (TMApplication) getApplication();
            skipButton = findViewById(ViewIds.skipButton);
            skipButton.setVisibility(View.GONE);
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openMainActivity();
                }
            });
            messageView = findViewById(ViewIds.messageText);
            messageView.setVisibility(View.GONE);
            if (!(getApplication() instanceof TMApplication)) {
                openMainActivity();
                return;
            }
            initListener = new BaseApplication.AdEventListener() {
                @Override
                public void onAdEvent(AdEvent event) {
                    // Any event counts, whether the ad loaded, failed to load, was dismissed or
                    // could not be requested, so a missing ad does not hold up the splash.
                    initDone = true;
                    if (mainReady) {
                        openMainActivity();
                    }
                }
            };
            // The consent form and the app open ad request both start here; consent results come
            // back through onConsentUpdated and ad results through initListener.
            app.getAdConsent().setConsentListener(this);
            app.getAdConsent().setActivity(this);
            app.getAdConsent().showConsentForm(this);
            app.showAppOpenAd(this, initListener);
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Once loading has finished, returning to this screen opens MainActivity again, so
            // opened is cleared to let openMainActivity pass.
            if (mainReady) {
                opened = false;
                openMainActivity();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Mode of a SplashLoader; toString gives the text used as the prefix of its error messages.
     */
    public enum LoadMode {
        A_CREATE("CREATE"),
        B_UPDATE("UPDATE"),
        C_LOAD("LOAD"),
        D_UPDATE_AFTER_OPEN_OR_UPDATE("UPDATE_AFTER_OPEN_OR_UPDATE");

        private String text;

        LoadMode(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return this.text;
        }
    }

    /**
     * AsyncTask that runs one database stage off the main thread according to its mode, feeds
     * progress to the screen through ProgressReporter, and passes any error to the listener when
     * it completes.
     */
    public class SplashLoader extends AsyncTask<Void, String, Void> {
        private Context context;
        private ProgressReporter reporter;
        private LoadMode mode;
        private AsiaMapLoader.LoadListener listener;
        private String error = null;

        public SplashLoader(Context context, AsiaMapLoader.LoadListener loadListener, LoadMode mode) {
            this.context = context;
            this.listener = loadListener;
            this.reporter = new ProgressReporter(this);
            this.mode = mode;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (mode == LoadMode.A_CREATE) {
                    ((TMApplication) getApplication()).createDatabase(reporter);
                } else if (mode == LoadMode.D_UPDATE_AFTER_OPEN_OR_UPDATE) {
                    ((TMApplication) getApplication()).updateDatabase(reporter);
                } else if (mode == LoadMode.C_LOAD) {
                    final String loadingText = getResources().getString(StringIds.loading);
                    publishProgress(ImageUtils.formatNumber(0), loadingText);
                    Long mapId;
                    Long regionId;
                    Region map = null;
                    TMApplication app = (TMApplication) getApplication();
                    AppPreferences appPreferences = new AppPreferences(context);
                    // The region is chosen by falling back in order: the saved map id, then the
                    // first region, then a newly added region with the default name. For example,
                    // a saved id of 0 skips the first lookup, and if no region exists, the id
                    // returned by addRegion, say 5, is looked up again.
                    mapId = appPreferences.getLong(AppPreferences.KEY_CURRENT_MAP);
                    if (mapId > 0) {
                        map = BitmapLoader.getRegion(app, mapId, 0);
                    }
                    if (map == null) {
                        map = BitmapLoader.getFirstRegion(app, 0);
                    }
                    if (map == null) {
                        mapId = BitmapLoader.addRegion(app, getResources().getString(StringIds.defaultMapName));
                    }
                    if (map == null) {
                        map = BitmapLoader.getRegion(app, mapId, 0);
                    }
                    // If even the new region cannot be read, the id returned by addRegion is used
                    // directly as the region id.
                    if (map != null) {
                        regionId = map.getId();
                    } else {
                        regionId = mapId;
                    }
                    // The listener is attached before createData starts so the cache manager can
                    // report back to it.
                    app.getCacheManager().setListener(listener);
                    app.getCacheManager().createData(reporter, null, regionId, Long.valueOf(-1), true, false, false);
                }
            } catch (Exception ex) {
                error = mode + "=" + ex.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // onPostExecute runs on the main thread, so onError can update views directly.
                if (error != null && listener != null) listener.onError(error);
            } catch (Exception ex) {
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            try {
                // Progress arrives as a number string and a message; the number is clamped to
                // 0..100, so 130 shows as 100% and -5 shows as 0%.
                Integer value = ImageUtils.parseNumber(values[0]);
                String text = values[1];
                if (value < 0) {
                    value = 0;
                }
                if (value > 100) {
                    value = 100;
                }
                TextView statusText = findViewById(ViewIds.statusText);
                TextView percentText = findViewById(ViewIds.percentText);
                statusText.setText(text);
                percentText.setText("" + value + "%");
            } catch (Exception ex) {
            }
        }

        /**
         * Lets code outside this task, such as the database create and update calls, publish
         * progress, since AsyncTask.publishProgress is protected.
         */
        public class ProgressReporter {
            private SplashLoader owner;

            public ProgressReporter(SplashLoader owner) {
                this.owner = owner;
            }

            public void report(String... values) {
                owner.publishProgress(values);
            }
        }
    }
}
