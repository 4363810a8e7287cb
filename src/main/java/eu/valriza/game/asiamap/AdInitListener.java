/*
 * Handles completion of SDK initialization: it logs the event, then on the activity's UI thread
 * creates the banner view if none exists, loads the banner and requests an interstitial, the same
 * work configureAds does on later calls.
 */
package eu.valriza.game.asiamap;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

class AdInitListener implements OnInitializationCompleteListener {
    final AdController adController;

    AdInitListener(AdController adController) {
        this.adController = adController;
    }

    @Override
    public void onInitializationComplete(InitializationStatus initializationStatus) {
        // Initialization complete for the ad SDK.
        AdController.logMessage(
                adController,
                "$TECH ADM onInitializationComplete=1",
                4);

        // The controller's current activity is read at completion, so after resume swaps
        // activities the view work runs on the new one.
        AdController.getActivity(adController)
                .runOnUiThread(
                        this::onInitDone
                );
    }

    private void onInitDone() {
        AdController.createAdMobBanerFor(
                adController,
                false
        );

        adController.loadBanner();
        AdController.loadInterstitialFor(adController);

        AdController.logMessage(
                adController,
                "$TECH ADM onInitializationComplete and createAdMobBaner",
                4);
    }
}
