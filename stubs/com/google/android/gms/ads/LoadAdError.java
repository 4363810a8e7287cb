// Stand-in for the ad SDK's load error (com.google.android.gms.ads.LoadAdError), the error every
// load of the stand-ins ends with.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(String message) {
        super(message);
    }
}
