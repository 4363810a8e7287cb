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
 * Help screen: a static text on how the game map and the menus work.
 */
public class HelpFragment extends Fragment {

    private TextView contentView = null;
    // MainActivity's handler; the help text sends nothing
    private Handler handler = null;

    public HelpFragment() {
    }

    public HelpFragment(Handler aHandler) {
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
            contentView.setText(res.getString(StringIds.helpTitle) + "\n\n" + res.getString(StringIds.helpText));
        } catch (Exception ex) { }
    }

}
