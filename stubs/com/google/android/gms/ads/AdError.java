// Stand-in for the ad SDK's ad error (com.google.android.gms.ads.AdError).
package com.google.android.gms.ads;

public class AdError {

    private final String message;

    /**
     * Message only; the SDK's error also has a code and domain.
     */
    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
