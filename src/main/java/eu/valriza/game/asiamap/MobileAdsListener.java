package eu.valriza.game.asiamap;

import M0.b_2;
import M0.c_2;

/**
 * Receives the ads SDK initialization result and only logs it.
 */
class MobileAdsListener implements c_2 {

    final TMApplication application;

    MobileAdsListener(TMApplication application) {
        this.application = application;
    }

    @Override
    public void a(b_2 initializationStatus) {
        TMApplication.logAdEvent(application, "$TECH TMA MobileAds.initialize Complete=", 4);
    }
}
