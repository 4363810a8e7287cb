// Stand-in for the ad SDK's banner size (com.google.android.gms.ads.AdSize, obfuscated G0.h_2).
package G0;

public final class h_2 {

    /** BANNER (320x50) */
    public static final h_2 i = new h_2();
    /** LARGE_BANNER (320x100) */
    public static final h_2 k = new h_2();
    /** LEADERBOARD (728x90), used on tablets only */
    public static final h_2 j = new h_2();

    private h_2() {
    }
}
