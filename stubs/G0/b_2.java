// Stand-in for the ad SDK's ad error (com.google.android.gms.ads.AdError, obfuscated G0.b_2).
package G0;

public class b_2 {

    private final String message;

    public b_2(String message) {
        this.message = message;
    }

    /** getMessage() */
    public String c() {
        return message;
    }
}
