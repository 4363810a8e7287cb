// Stand-in for the ad SDK's interstitial load callback
// (com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback, obfuscated T0.b_2).
package T0;

public abstract class b_2 {

    /** onAdLoaded(InterstitialAd) */
    public void b(Object ad) {
    }

    /** onAdFailedToLoad(LoadAdError) */
    public void a(G0.m_2 error) {
    }
}
