package eu.valriza.game.asiamap;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.track.Lane;
import app.track.Session;

import util.ImageUtils;

import java.util.ArrayList;

/**
 * Scores screen: each country of the map that is loaded now, with its score and its number of
 * provinces, in the order of the map's lanes.
 */
public class ScoreFragment extends Fragment {

    private TextView contentView = null;
    private TMApplication app = null;

    public ScoreFragment() {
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
     * One line per lane, "name: score (provinces: n)". The ocean owns provinces but plays no
     * part, so its lane is left out. A lane without a session scores 0, as the map view shows no
     * score for it.
     */
    protected String buildText() {
        Resources res = getResources();
        GameMap map = app.getCacheManager().getMapState();
        StringBuilder text = new StringBuilder();
        text.append(res.getString(StringIds.scoreTitle)).append("\n\n");
        ArrayList lanes = map.getLanes();
        for (int i = 0; i < lanes.size(); i++) {
            try {
                Lane lane = (Lane) lanes.get(i);
                if (lane.getKind() == GameMap.TYPE_OCEAN) continue;
                long ownerId = lane.getInfo().getId();
                Session session = map.getSessionByOwner(ownerId);
                int score = 0;
                if (session != null) score = map.getSessionStats(session).score;
                text.append(lane.getInfo().getName()).append(": ")
                    .append(ImageUtils.formatCount(score))
                    .append(" (").append(res.getString(StringIds.scoreRegions)).append(": ")
                    .append(ImageUtils.formatCount(map.getRegionCount(ownerId))).append(")\n");
            } catch (Exception ex) {
                // A lane that fails is left out, and the loop goes on with the next one.
                continue;
            }
        }
        return text.toString();
    }

}
