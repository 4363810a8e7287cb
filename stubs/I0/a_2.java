// Stand-in for the ad SDK's app-open ad (com.google.android.gms.ads.appopen.AppOpenAd, obfuscated
// I0.a_2) and its load callback (AppOpenAd.AppOpenAdLoadCallback, I0.a_2.a_3). No ad is ever
// created: every load ends in the callback's failure method, posted to the main looper.
package I0;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class a_2 {

    /** Stands in for AppOpenAd.AppOpenAdLoadCallback. */
    public static abstract class a_3 {

        /** onAdLoaded(AppOpenAd) */
        public void b(Object ad) {
        }

        /** onAdFailedToLoad(LoadAdError) */
        public void a(G0.m_2 error) {
        }
    }

    /** load(Context, String, AdRequest, AppOpenAdLoadCallback): always fails with "No fill." */
    public static void b(Context context, String adUnitId, G0.g_2 request, final a_3 callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.a(new G0.m_2("No fill."));
            }
        });
    }

    /** setFullScreenContentCallback */
    public abstract void c(G0.l_2 callback);

    /** show(Activity) */
    public abstract void d(Activity activity);
}
