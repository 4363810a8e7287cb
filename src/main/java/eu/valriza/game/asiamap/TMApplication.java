/*
 * Adds app open ads on top of BaseApplication. onCreate registers for activity lifecycle
 * callbacks, starts the Mobile Ads SDK on a background thread, observes the process lifecycle, and
 * builds the ad manager and the consent controller. onActivityStarted records the activity in
 * front, and each time the process comes to the foreground the ad manager tries to show an ad on
 * it if consent allows requests. SplashActivity calls showAppOpenAd directly with its own
 * listener, which receives the events of that attempt and of the reloads that follow it.
 */
package eu.valriza.game.asiamap;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;

import ads.AdEvent;
import ads.ErrorFormatter;
import util.DateFormats;
import utils.StatusReporter;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class TMApplication extends BaseApplication implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

    /**
     * Guards MobileAds.initialize so onCreate starts it on at most one thread per application
     * instance.
     */
    public final AtomicBoolean initStarted = new AtomicBoolean(false);
    private AppOpenAdManager adManager;
    private AdController adConsent;
    /**
     * Activity that the next foreground ad is shown on; it is updated only while no ad is showing.
     */
    private Activity currentActivity;

    /**
     * Package-level entry to the private logger, used by MobileAdsListener and by the ad
     * callbacks.
     */
    static void logAdEvent(TMApplication application, String message, int level) {
        application.logMessage(message, level);
    }

    private void logMessage(String message, int level) {
        getLogger().log(message, level);
    }

    private void initMobileAds() {
        // Start the Mobile Ads SDK
        MobileAds.initialize(this, new MobileAdsListener(this));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
        logMessage("$TECH TMA MobileAds.initialize=START", 4);
        // initialize the Mobile Ads SDK only once
        if (!initStarted.getAndSet(true)) {
            // Initialization runs off the main thread, and MobileAdsListener logs when it
            // completes.
            new Thread(() -> initMobileAds()).start();
        } else {
            logMessage("$TECH TMA MobileAds.initialize completed earlier=", 4);
        }
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        // The ad manager and the consent controller are built last, so lifecycle callbacks that
        // arrive earlier see a null manager, which the null checks in onActivityStarted and
        // showAppOpenAd allow for.
        adManager = new AppOpenAdManager();
        adConsent = new AdController();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    protected void onMoveToForeground() {
        if (getAdConsent().canRequestAds()) {
            if (adManager != null) {
                adManager.showAdForActivity(currentActivity);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (adManager != null) {
            // While an ad is on screen, newly started activities are not recorded, so
            // currentActivity stays on the app's own activity.
            if (!adManager.isShowing)
                currentActivity = activity;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public AdController getAdConsent() {
        return adConsent;
    }

    public void showAppOpenAd(Activity activity, AdEventListener listener) {
        if (adManager != null)
            adManager.showAdIfAvailable(activity, listener);
    }

    /**
     * Holds at most one loaded app open ad along with its load and show times. loadAd fetches an
     * ad, showAdIfAvailable shows it or triggers a reload, and the full-screen callbacks clear it
     * after use.
     */
    private class AppOpenAdManager {

        private AppOpenAd loadedAd = null;
        private boolean loading = false;
        private boolean isShowing = false;
        /**
         * Times in milliseconds, all starting at 0: loadTime is when the ad loaded, shownTime is
         * when an ad last appeared, and lastLoadRequest is when a load was last sent.
         */
        private long loadTime = 0, shownTime = 0, lastLoadRequest = 0;

        public AppOpenAdManager() {
        }

        // an ad is fresh when loaded less than four hours ago and the last one was shown more than 20 seconds ago
        private boolean isAdFresh() {

            long ageCheck = new Date().getTime() - loadTime;
            long ageCheckPause = new Date().getTime() - shownTime;
            // Example: an ad loaded three hours ago passes the age check, but if the previous ad
            // appeared 10 seconds ago the pause check fails and the ad is not fresh. While
            // shownTime is still 0, the pause check passes.
            if ((ageCheck < 14400000L) && ageCheckPause > 20000L) {
                return true;
            } else {
                return false;
            }
        }

        private boolean hasValidAd() {
            return (loadedAd != null && isAdFresh());
        }

        private void loadAd(Context context, AdEventListener listener, boolean mustCheckTime) {

            // Do not load ad if there is an unused ad or one is already loading.
            if (loading) {
                return;
            } else if (hasValidAd()) {
                return;
            }
            // With mustCheckTime, a new request is refused within 30 seconds of the last one, so a
            // call 25 seconds after it returns here. The reloads after dismissal or a show failure
            // pass false and skip this limit.
            if (mustCheckTime && (DateFormats.now() - lastLoadRequest <= 30 * 1000)) {
                return;
            }
            logAdEvent(TMApplication.this, "$OAD loadAd START", 3);
            loading = true;
            AdRequest request = new AdRequest.Builder().build();
            lastLoadRequest = DateFormats.now();
            AppOpenAd.load(context, "ca-app-pub-0000000000000000/0000000000", request, new AppOpenAd.AppOpenAdLoadCallback() {
                @Override
                public void onAdLoaded(Object ad) {
                    onLoaded((AppOpenAd) ad);
                }

                public void onLoaded(AppOpenAd ad) {
                    // Called when an app open ad has loaded.
                    loadedAd = ad;
                    loading = false;
                    loadTime = (new Date()).getTime();
                    // The same listener given to showAdIfAvailable hears the load result, so
                    // SplashActivity gets an event even when no ad was ready at first.
                    listener.onAdEvent(AdEvent.ON_AD_LOADED);
                    logAdEvent(TMApplication.this, "$OAD OPENADD onAdLoaded", 3);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // Called when an app open ad has failed to load.
                    loading = false;
                    listener.onAdEvent(AdEvent.ON_AD_FAILED_TO_LOAD);
                    logAdEvent(TMApplication.this, "$OAD onAdFailedToLoad=" + loadAdError.getMessage(), 3);
                }
            });
        }

        /**
         * Checks run in order: an ad already showing, then consent not allowing requests, then no
         * usable ad while online, each ending with one event to the listener. Otherwise
         * ON_AD_PAUSE_LOAD is sent and the held ad is shown if the activity is still alive. When
         * offline, a missing or stale ad does not stop at the third check: a held ad is shown even
         * past its freshness window, or NOT_AD_AVAILABLE follows if no ad is held.
         */
        public void showAdIfAvailable(final Activity activity, final AdEventListener listener) {
            logAdEvent(TMApplication.this, "$OAD showAdIfAvailable START", 3);
            // If the app open ad is already showing, do not show the ad again.
            if (isShowing) {
                listener.onAdEvent(AdEvent.ON_AD_IS_ALREADY_SHOWING);
                return;
            } else if (!getAdConsent().canRequestAds()) {
                listener.onAdEvent(AdEvent.ON_AD_CAN_NOT_REQUEST_ADS);
                return;
            }
            // If the app open ad is not available yet, invoke the callback then load the
            // ad.
            else if (!hasValidAd() && ErrorFormatter.isOnline(getApplicationContext())) {
                listener.onAdEvent(AdEvent.NOT_AD_AVAILABLE);
                loadAd(activity, listener, true);
                return;
            }
            listener.onAdEvent(AdEvent.ON_AD_PAUSE_LOAD);
            // Showing is skipped, with no further event, when the activity is finishing or
            // destroyed.
            if (StatusReporter.isFinishing(activity) || StatusReporter.isDestroyed(activity)) {
                return;
            }
            Log.d("AppOpenAdManager", "Will show ad.");
            logAdEvent(TMApplication.this, "$OAD Will show ad", 3);
            if (loadedAd != null) {
                loadedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when full screen content is dismissed.
                        // Set the reference to null so hasValidAd() returns false.
                        loadedAd = null;
                        isShowing = false;
                        listener.onAdEvent(AdEvent.AD_DISMISSED_FULL_SCREEN_CONTENT);
                        // After dismissal the next ad is loaded at once, with no 30-second limit.
                        loadAd(activity, listener, false);
                        logAdEvent(TMApplication.this, "$OAD onAdDismissedFullScreenContent=", 3);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when fullscreen content failed to show.
                        // Set the reference to null so hasValidAd() returns false.
                        loadedAd = null;
                        isShowing = false;
                        listener.onAdEvent(AdEvent.AD_FAILED_TO_SHOW_FULL_SCREEN_CONTENT);
                        loadAd(activity, listener, false);
                        logAdEvent(TMApplication.this, "$OAD onAdFailedToShowFullScreenContent=", 3);
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        shownTime = (new Date()).getTime();
                        logAdEvent(TMApplication.this, "$OAD onAdShowedFullScreenContent=", 3);
                    }
                });
                // isShowing is set before show so that a second call in the meantime reports
                // ON_AD_IS_ALREADY_SHOWING; only the dismiss and failure callbacks clear it.
                isShowing = true;
                loadedAd.show(activity);
            } else {
                listener.onAdEvent(AdEvent.NOT_AD_AVAILABLE);
                logAdEvent(TMApplication.this, "$OAD NOT_AD_AVAILABLE=", 3);
            }
        }

        public void showAdForActivity(Activity activity) {
            // The listener here only logs each event.
            showAdIfAvailable(activity, new AdEventListener() {
                @Override
                public void onAdEvent(AdEvent state) {
                    logAdEvent(TMApplication.this, "$OAD onShowAdComplete=", 3);
                }
            });
        } // showAdForActivity
    }
}
