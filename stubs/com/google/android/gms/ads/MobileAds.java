// Stand-in for the ad SDK's entry point (com.google.android.gms.ads.MobileAds, its methods
// obfuscated). Initialization completes at once: the listener is called on the main looper, since
// the callers run on a thread without a looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MobileAds {

    private MobileAds() {
    }

    /** initialize(Context, OnInitializationCompleteListener) */
    public static void a(Context context, final M0.c_2 listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.a(new M0.b_2());
            }
        });
    }

    /** setRequestConfiguration(RequestConfiguration) */
    public static void b(G0.t_2 configuration) {
    }
}
