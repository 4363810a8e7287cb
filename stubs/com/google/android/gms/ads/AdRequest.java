// Stand-in for the ad SDK's ad request (com.google.android.gms.ads.AdRequest) and its builder.
// It carries nothing: no request is ever sent.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
