/*
 * A single callback through which a MapView reports taps, zoom steps and view events, together
 * with the map and region state at that moment.
 */
package app.track;

import android.view.View;

/**
 * Receives the taps, zoom steps and view events of a MapView. id is the tapped button's id, 0 for
 * a tap on the map, 1 or 2 for a pinch zoom step in or out, 1000000 for the first centring and
 * 1000001 when the map left the view.
 */
public interface ItemClickListener {
    void onItemClick(View v, int id, boolean zoom, boolean click, float zoomFactor, int statusMap, long polygonId, int polygonStatus, String regionCode, String countryCode, int showValues, int configureFlag);
}
