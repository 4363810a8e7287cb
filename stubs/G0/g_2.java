// Stand-in for the ad SDK's ad request (com.google.android.gms.ads.AdRequest, obfuscated G0.g_2)
// and its builder (AdRequest.Builder, G0.g_2.a_2). It carries nothing: no request is ever sent.
package G0;

public class g_2 {

    /** Stands in for AdRequest.Builder. */
    public static class a_2 {

        public a_2() {
        }

        /** build() */
        public g_2 g() {
            return new g_2();
        }
    }
}
