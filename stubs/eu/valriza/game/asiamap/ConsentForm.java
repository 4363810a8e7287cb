// Stand-in for the app's consent form, a wrapper over the consent SDK (com.google.android.ump:
// ConsentInformation, UserMessagingPlatform). It shows no form: ads may always be requested, and
// each request is answered at once with no error.
package eu.valriza.game.asiamap;

import android.app.Activity;

import com.google.android.ump.FormError;

public class ConsentForm {

    /** Called when the consent form or the privacy options form is dismissed. */
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    public ConsentForm(Activity activity) {
    }

    /** Gathers consent: the listener is called once, with no error. */
    public void gatherConsent(OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }

    public boolean canRequestAds() {
        return true;
    }

    /** Shows the privacy options: the listener is called once, with no error. */
    public void showPrivacyOptionsForm(Activity activity, OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }
}
