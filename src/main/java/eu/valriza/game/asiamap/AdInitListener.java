package eu.valriza.game.asiamap;

import M0.b_2;
import M0.c_2;

/**
 * Receives SDK init completion and hops to the UI thread, because the follow-up steps create and
 * attach views.
 */
class AdInitListener implements c_2 {
    final AdController adController;

    AdInitListener(AdController adController) {
        this.adController = adController;
    }

    @Override
    public void a(b_2 initializationStatus) {
        // Initialization complete for the ad SDK.
        AdController.logMessage(
                adController,
                "$TECH ADM onInitializationComplete=1",
                4);

        AdController.getActivity(adController)
                .runOnUiThread(
                        this::onInitDone
                );
    }

    /**
     * The view must be created before loadBanner, which sends nothing without one.
     */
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
