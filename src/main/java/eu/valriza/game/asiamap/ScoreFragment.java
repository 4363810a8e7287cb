/*
 * buildText pulls the current GameMap from the application's cache manager. For each lane it joins
 * three lookups keyed by the lane's owner id: the session, its stats and the region count. Nothing
 * is cached, so the text shows the map as it is when the view is created.
 */
package eu.valriza.game.asiamap;

import android.content.res.Resources;

import app.track.Lane;
import app.track.Session;

import util.ImageUtils;

import java.util.ArrayList;

/**
 * Scores screen: each country of the map that is loaded now, with its score and its number of
 * provinces, in the order of the map's lanes.
 */
public class ScoreFragment extends TextScreenFragment {

    public ScoreFragment() {
    }

    /**
     * One line per lane, "name: score (provinces: n)". The ocean owns provinces but plays no
     * part, so its lane is left out. A lane without a session scores 0, as the map view shows no
     * score for it.
     */
    @Override
    protected String buildText() {
        Resources res = getResources();
        // An exception here or at getLanes is outside the loop's try, so it reaches
        // TextScreenFragment's catch and the screen shows no built text.
        GameMap map = app.getCacheManager().getGame();
        StringBuilder text = new StringBuilder();
        text.append(res.getString(StringIds.scoreTitle)).append("\n\n");
        ArrayList lanes = map.getLanes();
        for (int i = 0; i < lanes.size(); i++) {
            try {
                Lane lane = (Lane) lanes.get(i);
                if (lane.getKind() == GameMap.TYPE_OCEAN) continue;
                long ownerId = lane.getInfo().getId();
                // A lane whose owner has no session gets null here and keeps score 0;
                // getRegionCount is still asked with the same id.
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
