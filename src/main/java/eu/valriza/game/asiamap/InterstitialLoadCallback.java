package eu.valriza.game.asiamap;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import ads.GameEvent;
import ads.GameState;

import util.DateFormats;

/**
 * Hands the load result to the controller. A failure clears the held ad, so the next
 * onNavigation starts a new load.
 */
class InterstitialLoadCallback extends InterstitialAdLoadCallback {

    final AdController adController;

    InterstitialLoadCallback(AdController adController) {
        this.adController = adController;
    }

    @Override
    public void onAdLoaded(Object loadedAd) {
        // The ad arrives as Object and is cast here. Any other type throws ClassCastException.
        onInterstitialLoaded((InterstitialAd) loadedAd);
    }

     public void onInterstitialLoaded(InterstitialAd interstitialAd) {
        // The interstitial ad reference will be null until
        // an ad is loaded.

        AdController.setInterstitialAd(
                adController,
                interstitialAd
        );
        AdController.setInterstitialState(
                adController,
                AdController.AdInterstitialState.LOADED
        );

        AdController.setInterstitialLoadCount(
                adController,
                AdController.getInterstitialLoadCount(adController) + 1);

        // This timestamp and the count above are only reported by logStatistics (sll and SGL_OK).
        AdController.setLastInterstitialLoadTime(
                adController,
                DateFormats.now()
        );

        AdController.reportStatusFor(
                adController,
                GameEvent.C_SCREEN,
                GameState.A_LOADED,
                "");

    }

    @Override
     public void onAdFailedToLoad(LoadAdError loadAdError) {
        // Code to be executed when an ad request fails.
        AdController.setInterstitialAd(
                adController,
                null
        );

        AdController.setInterstitialState(
                adController,
                AdController.AdInterstitialState.FAILED_TO_LOAD
        );

        // The error is not passed on, so the log shows an empty message.
        AdController.reportStatusFor(
                adController,
                GameEvent.C_SCREEN,
                GameState.B_NOT_FILLED,
                "");
    }

}
