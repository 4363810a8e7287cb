// Stand-in for the ad SDK's request configuration (com.google.android.gms.ads.RequestConfiguration)
// and its builder.
package com.google.android.gms.ads;

import java.util.List;

public class RequestConfiguration {

    public static class Builder {

        public Builder() {
        }

        /**
         * The list is dropped; the SDK's builder keeps it.
         */
        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
