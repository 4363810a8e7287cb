/*
 * Drives the full app through AppDriver and checks ad and consent behaviour only from the outside:
 * dialogs, started intents, the layout holding the banner, and counts of text in the logger's
 * per-level debug log. start must run first in each test, since it fills main and app and waits
 * for the game map. The clock-dependent tests then move the main looper's clock by hand with
 * advanceClock.
 */
package eu.valriza.game.asiamap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;


import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import ads.ErrorFormatter;
import settings.AppPreferences;
import util.DateFormats;

/**
 * Consent and share, ads that go to the stand-in, never fill and hold nothing up, and
 * AdController's rules: the banner retry, the interstitial gap and due time, the consent error text.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsConsentTest {

    private MainActivity main;
    private TMApplication app;


    private void start() throws Exception {
        main = (MainActivity) AppDriver.startApp().get();
        app = (TMApplication) main.getApplication();
        assertTrue(AppDriver.idleUntil(() -> AppDriver.currentFragment(main) instanceof GameFragment, 20000));
    }

    /** How often the debug log of a level (1 banner, 2 interstitial, 3 app-open) holds the text. */
    private int logged(int level, String text) {
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of matches, even at the very end. For example, "xAyA" split on "A" gives three
        // pieces, so 2. Pattern.quote is needed because the texts hold "$" and ".", which a regex
        // would read as special.
        return app.getLogger().getLevelText(level).split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    private static void advanceClock(int seconds) {
        // Moves the main looper's clock forward and runs whatever falls due on the way, unlike
        // AppDriver.idleFor, which waits in real time without moving that clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void consentOpensThePrivacyOptionsAndShareOffersTheShareIntent() throws Exception {
        start();
        shadowOf(main).clickMenuItem(ViewIds.ACTION_CONSENT);
        AppDriver.idleFor(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(StringIds.CONSENT_TITLE), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idleFor(100);
        assertFalse(dialog.isShowing());
        assertEquals(0, ShadowToast.shownToastCount());
        // the question can be asked again, here from the drawer
        NavigationView nav = main.findViewById(ViewIds.NAV_VIEW);
        main.onNavigationItemSelected(nav.getMenu().findItem(ViewIds.NAV_CONSENT));
        AppDriver.idleFor(100);
        // A different dialog object shows the drawer entry builds a new question instead of
        // reopening the dismissed one.
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        shadowOf(main).clickMenuItem(ViewIds.ACTION_SHARE);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(main.getPackageName()));
        assertTrue(app.getLogger().hasEvents());
    }

    @Test
    public void adRequestsGoToTheStandInAndNeverFill() throws Exception {
        start();
        // the start reached the game map although no ad ever filled
        RelativeLayout slot = main.findViewById(ViewIds.MAIN_LAYOUT);
        // The banner's AdView sits first in the layout, and the layout stays GONE because no ad
        // ever filled.
        assertTrue(slot.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
        assertEquals(View.GONE, slot.getVisibility());
        // Only the interstitial failure is waited for; the banner and app-open failures are then
        // checked once, without waiting.
        assertTrue(AppDriver.idleUntil(() -> logged(2, "$SAD=C_SCREEN B_NOT_FILLED") > 0, 5000));
        assertTrue(logged(1, "$BAD=B_BANER B_NOT_FILLED m=No fill.") > 0);
        assertTrue(logged(3, "$OAD onAdFailedToLoad=No fill.") > 0);
    }

    @Test
    public void bannerIsRetriedOnceAfterSixFailures() throws Exception {
        start();
        AdController ads = app.getAdConsent();
        // a quiet screen while the clock runs
        main.onNavigationItemSelected(((NavigationView) main.findViewById(ViewIds.NAV_VIEW)).getMenu().findItem(ViewIds.NAV_HELP));
        String failed = "$BAD=B_BANER B_NOT_FILLED";
        String request = "$BAD loadAdBaner=load start";
        // Each pass asks for a banner and waits until one more failure is logged, so the loop
        // leaves once five failures are counted.
        while (logged(1, failed) < 5) {
            int before = logged(1, failed);
            ads.loadBanner();
            assertTrue(AppDriver.idleUntil(() -> logged(1, failed) > before, 5000));
        }
        int requests = logged(1, request);
        // With five failures, 46 seconds pass without a new request, so nothing retries yet.
        advanceClock(46);
        assertEquals(requests, logged(1, request));
        ads.loadBanner();
        assertTrue(AppDriver.idleUntil(() -> logged(1, failed) == 6, 5000));
        // The sixth failure sets up the retry. The call to loadBanner above already counts as
        // requests + 1, and 44 seconds later no further request has come. By 46 seconds the retry
        // raises the count to requests + 2.
        advanceClock(44);
        assertEquals(requests + 1, logged(1, request));
        advanceClock(2);
        assertEquals(requests + 2, logged(1, request));
    }

    @Test
    public void interstitialIsAskedForWhenDueAndNotWithin15Seconds() throws Exception {
        start();
        Display display = main.getWindowManager().getDefaultDisplay();
        AppPreferences prefs = new AppPreferences(main);
        String request = "$SAD loadInterstitial=B";
        int requests = logged(2, request);
        // a new controller asks once while it sets up; a screen change right after is within 15 s
        AdController ads = new AdController();
        ads.setup(main, display, new RelativeLayout(main), false, 0);
        assertEquals(requests + 1, logged(2, request));
        // The count stays at requests + 1, because this screen change comes less than 15 seconds
        // after the request setup made.
        ads.onNavigation();
        assertEquals(requests + 1, logged(2, request));
        // an interstitial shown 29 minutes ago is not due yet, one shown 31 minutes ago is
        prefs.putLong(AppPreferences.KEY_LAST_SCREEN_AD_TIME, DateFormats.now() - 29 * 60000L);
        // A last showing 29 minutes back leaves the count at requests + 1, and one 31 minutes back
        // raises it to requests + 2, so a new controller's due time falls between those two.
        new AdController().setup(main, display, new RelativeLayout(main), false, 0);
        assertEquals(requests + 1, logged(2, request));
        prefs.putLong(AppPreferences.KEY_LAST_SCREEN_AD_TIME, DateFormats.now() - 31 * 60000L);
        new AdController().setup(main, display, new RelativeLayout(main), false, 0);
        assertEquals(requests + 2, logged(2, request));
    }

    @Test
    public void consentErrorTextIsNeverNull() {
        // Both a null error and an error with a null message come out as "", while a message is
        // passed through unchanged.
        assertEquals("", ErrorFormatter.format(null));
        assertEquals("", ErrorFormatter.format(new com.google.android.ump.FormError(null)));
        assertEquals("Form unavailable", ErrorFormatter.format(new com.google.android.ump.FormError("Form unavailable")));
    }
}
