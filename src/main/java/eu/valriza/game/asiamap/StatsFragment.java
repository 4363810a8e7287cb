/*
 * buildText reads three counts from storage through BitmapLoader, each by loading the full list
 * and taking its size. It then reads three figures from the GameMap the cache manager holds. Every
 * value is formatted with ImageUtils.formatCount, and the lines follow a fixed order.
 */
package eu.valriza.game.asiamap;

import android.content.res.Resources;

import util.BitmapLoader;
import util.ImageUtils;

/**
 * Statistics screen: counts of what the app holds (countries, cities, maps) and of the map that
 * is loaded now (its provinces, turn and total value).
 */
public class StatsFragment extends TextScreenFragment {

    public StatsFragment() {
    }

    /**
     * One line per figure, "label: value". The map figures come from the game the cache manager
     * holds, which is empty until a game screen has loaded one.
     */
    @Override
    protected String buildText() {
        Resources res = getResources();
        // A failure in any lookup, the map ones included, aborts the whole text: there is no try
        // per line, so the exception reaches TextScreenFragment's catch and nothing is shown.
        GameMap map = app.getCacheManager().getGame();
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
