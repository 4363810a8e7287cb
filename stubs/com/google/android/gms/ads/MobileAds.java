// Stand-in for the ad SDK's entry point (com.google.android.gms.ads.MobileAds). Initialization
// completes at once: the listener is called on the main looper, since the callers run on a thread
// without a looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationComplete(new InitializationStatus());
            }
        });
    }

    /**
     * Dropped here, while the SDK applies it to every later ad request.
     */
    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
