// Stand-in for the ad SDK's interstitial load callback
// (com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback).
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {

    /**
     * Object here; the SDK passes an InterstitialAd.
     */
    public void onAdLoaded(Object ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
