/*
 * Help screen that fills the shared text layout with two string resources; TextScreenFragment
 * calls buildText when the view is created.
 */
package eu.valriza.game.asiamap;

import android.content.res.Resources;
import android.os.Handler;

/**
 * Help screen: a static text on how the game map and the menus work.
 */
public class HelpFragment extends TextScreenFragment {

    // MainActivity's handler; the help text sends nothing
    private Handler handler = null;

    public HelpFragment() {
    }

    public HelpFragment(Handler aHandler) {
        handler = aHandler;
    }

    @Override
    protected String buildText() {
        Resources res = getResources();
        // Two newlines put a blank line between the title and the body text.
        return res.getString(StringIds.helpTitle) + "\n\n" + res.getString(StringIds.helpText);
    }

}
