// Stand-in for the ad SDK's interstitial ad (com.google.android.gms.ads.interstitial.InterstitialAd,
// obfuscated T0.a_2). No ad is ever created: every load ends in the callback's failure method,
// posted to the main looper.
package T0;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class a_2 {

    /** load(Context, String, AdRequest, InterstitialAdLoadCallback): always fails with "No fill." */
    public static void b(Context context, String adUnitId, G0.g_2 request, final b_2 callback) {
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
    public abstract void e(Activity activity);
}
