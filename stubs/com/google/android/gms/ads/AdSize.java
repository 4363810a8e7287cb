// Stand-in for the ad SDK's banner size (com.google.android.gms.ads.AdSize).
package com.google.android.gms.ads;

public final class AdSize {

    /** 320x50 */
    public static final AdSize BANNER = new AdSize();
    /** 320x100 */
    public static final AdSize LARGE_BANNER = new AdSize();
    /** 728x90, used on tablets only */
    public static final AdSize LEADERBOARD = new AdSize();

    /**
     * No width or height is kept, unlike the SDK's sizes.
     */
    private AdSize() {
    }
}
