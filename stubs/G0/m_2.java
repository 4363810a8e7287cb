// Stand-in for the ad SDK's load error (com.google.android.gms.ads.LoadAdError, obfuscated G0.m_2),
// the error every load of the stand-ins ends with.
package G0;

public class m_2 extends b_2 {

    public m_2(String message) {
        super(message);
    }
}
