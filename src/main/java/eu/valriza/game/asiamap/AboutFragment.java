/*
 * Builds the about text from four string resources and the package's versionName, for
 * TextScreenFragment to display through buildText.
 */
package eu.valriza.game.asiamap;

import android.content.res.Resources;
import android.os.Handler;

/**
 * About screen: the app name, its version from the package and a static text. It reads no game
 * data, so it is the one screen MainActivity offers before the data has loaded.
 */
public class AboutFragment extends TextScreenFragment {

    // MainActivity's handler; the about text sends nothing
    private Handler handler = null;

    public AboutFragment() {
    }

    public AboutFragment(Handler aHandler) {
        handler = aHandler;
    }

    @Override
    protected String buildText() {
        Resources res = getResources();
        // Title, blank line, app name, version label with its number, blank line, then the body
        // text.
        return res.getString(StringIds.aboutTitle) + "\n\n"
                + res.getString(StringIds.appName) + "\n"
                + res.getString(StringIds.aboutVersion) + " " + getVersionName() + "\n\n"
                + res.getString(StringIds.aboutText);
    }

    /**
     * The versionName of the manifest, or "" when the package cannot be read.
     */
    private String getVersionName() {
        String version = "";
        try {
            // requireActivity throws when the fragment is not attached; that exception, like a
            // failed package lookup, lands in the catch and leaves the version "".
            version = requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0).versionName;
        } catch (Exception ex) { }
        return version;
    }

}
