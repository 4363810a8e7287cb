/*
 * Base class for read-only text screens: onCreateView inflates the shared text layout, stores the
 * application for subclasses and puts the result of buildText into the text view.
 */
package eu.valriza.game.asiamap;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * A screen that shows one text (stats, scores, help, about): the subclass builds the text when
 * the view is created.
 */
public abstract class TextScreenFragment extends Fragment {

    private TextView contentView = null;
    protected TMApplication app = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // layout
        View view = inflater.inflate(LayoutIds.fragment_text, container, false);
        // code
        try {
            // app must be set before buildText runs, because the stats and score subclasses reach
            // the cache manager and the loaders through it.
            app = (TMApplication) requireActivity().getApplication();
            contentView = (TextView) view.findViewById(ViewIds.screen_text_content);
            contentView.setText(buildText());
        } catch (Exception ex) { }
        return view;
    }

    protected abstract String buildText();

}
