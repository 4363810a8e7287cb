package eu.valriza.game.asiamap;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * About screen: the app name, its version from the package and a static text. It reads no game
 * data, so it is the one screen MainActivity offers before the data has loaded.
 */
public class AboutFragment extends Fragment {

    private TextView contentView = null;
    // MainActivity's handler; the about text sends nothing
    private Handler handler = null;

    public AboutFragment() {
    }

    public AboutFragment(Handler aHandler) {
        handler = aHandler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // layout
        View view = inflater.inflate(LayoutIds.fragment_text, container, false);
        // code
        setupViews(view, savedInstanceState);
        return view;
    }

    protected void setupViews(View view, Bundle savedInstanceState) {
        try {
            Resources res = getResources();
            contentView = (TextView) view.findViewById(ViewIds.screen_text_content);
            contentView.setText(res.getString(StringIds.aboutTitle) + "\n\n"
                    + res.getString(StringIds.appName) + "\n"
                    + res.getString(StringIds.aboutVersion) + " " + getVersionName() + "\n\n"
                    + res.getString(StringIds.aboutText));
        } catch (Exception ex) { }
    }

    /**
     * The versionName of the manifest, or "" when the package cannot be read.
     */
    private String getVersionName() {
        String version = "";
        try {
            version = requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0).versionName;
        } catch (Exception ex) { }
        return version;
    }

}
