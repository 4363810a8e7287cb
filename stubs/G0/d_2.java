// Stand-in for the ad SDK's banner listener (com.google.android.gms.ads.AdListener, obfuscated
// G0.d_2). Every method is empty, so a subclass overrides only what it needs.
package G0;

public abstract class d_2 {

    /** onAdFailedToLoad */
    public void f(m_2 error) {
    }

    /** onAdLoaded */
    public void k() {
    }

    /** onAdOpened */
    public void n() {
    }

    /** onAdClosed */
    public void e() {
    }

    /** onAdImpression */
    public void i() {
    }

    /** onAdClicked */
    public void W() {
    }
}
