// Stand-in for the ad SDK's full-screen content callback
// (com.google.android.gms.ads.FullScreenContentCallback, obfuscated G0.l_2). The stand-ins never
// show an ad, so none of these is ever called.
package G0;

public abstract class l_2 {

    /** onAdDismissedFullScreenContent */
    public void b() {
    }

    /** onAdFailedToShowFullScreenContent */
    public void c(b_2 error) {
    }

    /** onAdShowedFullScreenContent */
    public void e() {
    }
}
