package eu.valriza.game.asiamap;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import util.BitmapLoader;
import util.ImageUtils;

/**
 * Statistics screen: counts of what the app holds (countries, cities, maps) and of the map that
 * is loaded now (its provinces, turn and total value).
 */
public class StatsFragment extends Fragment {

    private TextView contentView = null;
    private TMApplication app = null;

    public StatsFragment() {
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
            app = (TMApplication) requireActivity().getApplication();
            contentView = (TextView) view.findViewById(ViewIds.screen_text_content);
            contentView.setText(buildText());
        } catch (Exception ex) { }
    }

    /**
     * One line per figure, "label: value". The map figures come from the game the cache manager
     * holds, which is empty until a game screen has loaded one.
     */
    protected String buildText() {
        Resources res = getResources();
        GameMap map = app.getCacheManager().getMapState();
        StringBuilder text = new StringBuilder();
        text.append(res.getString(StringIds.statsTitle)).append("\n\n");
        text.append(res.getString(StringIds.statsCountries)).append(": ")
            .append(ImageUtils.formatCount(BitmapLoader.loadCountries(app).size())).append("\n");
        text.append(res.getString(StringIds.statsCities)).append(": ")
            .append(ImageUtils.formatCount(BitmapLoader.listCities(app, 1).size())).append("\n");
        text.append(res.getString(StringIds.statsMaps)).append(": ")
            .append(ImageUtils.formatCount(BitmapLoader.loadArticles(app).size())).append("\n");
        text.append(res.getString(StringIds.statsRegions)).append(": ")
            .append(ImageUtils.formatCount(map.getRegions().size())).append("\n");
        text.append(res.getString(StringIds.statsTurn)).append(": ")
            .append(ImageUtils.formatCount(map.getTurn())).append("\n");
        text.append(res.getString(StringIds.statsTotalValue)).append(": ")
            .append(ImageUtils.formatCount(map.getTotalValue())).append("\n");
        return text.toString();
    }

}
