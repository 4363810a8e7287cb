// Stand-in for the ad SDK's banner view (com.google.android.gms.ads.AdView, obfuscated G0.i_2).
// It shows nothing: every load ends in the listener's failure callback, posted to the main looper.
package G0;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class i_2 extends FrameLayout {

    private d_2 adListener;

    public i_2(Context context) {
        super(context);
    }

    /** setAdListener */
    public void setAdListener(d_2 listener) {
        this.adListener = listener;
    }

    /** setAdSize */
    public void setAdSize(h_2 size) {
    }

    /** setAdUnitId */
    public void setAdUnitId(String adUnitId) {
    }

    /** destroy() */
    public void a() {
    }

    /** loadAd(AdRequest): always fails with "No fill." */
    public void b(g_2 request) {
        final d_2 listener = adListener;
        if (listener == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.f(new m_2("No fill."));
            }
        });
    }

    /** pause() */
    public void c() {
    }

    /** resume() */
    public void d() {
    }
}
