/*
 * Constant holder for the typed array of region paths; it cannot be instantiated.
 */
package eu.valriza.game.asiamap;

/**
 * Typed array resource ids of the map data.
 */
public final class ResourceIds {
    public static final int regionPaths = R.array.region_paths;

    private ResourceIds() {
    }
}
