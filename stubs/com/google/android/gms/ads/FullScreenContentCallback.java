// Stand-in for the ad SDK's full-screen content callback
// (com.google.android.gms.ads.FullScreenContentCallback). The stand-ins never show an ad, so none
// of these is ever called.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
