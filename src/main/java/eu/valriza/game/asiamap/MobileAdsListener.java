/*
 * Callback for the Mobile Ads SDK that writes a level 4 technical log line through
 * TMApplication.logAdEvent when initialization completes, using the application it was built with.
 */
package eu.valriza.game.asiamap;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

class MobileAdsListener implements OnInitializationCompleteListener {

    final TMApplication application;

    MobileAdsListener(TMApplication application) {
        this.application = application;
    }

    @Override
    public void onInitializationComplete(InitializationStatus initializationStatus) {
        TMApplication.logAdEvent(application, "$TECH TMA MobileAds.initialize Complete=", 4);
    }
}
