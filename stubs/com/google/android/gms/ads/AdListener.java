// Stand-in for the ad SDK's banner listener (com.google.android.gms.ads.AdListener). Every method
// is empty, so a subclass overrides only what it needs.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdImpression() {
    }

    public void onAdClicked() {
    }
}
