/*
 * Pairs a Location with a double distance; toString renders it as the location's code, an equals
 * sign and the distance, for example code=12.5, so it expects a non-null key.
 */
package app.track;

/**
 * A neighbouring region and the distance between the two region centres.
 */
public class Neighbor {

    private Location key;

    private double distance;

    public Neighbor(Location key, double distance) {
        this.key = key;
        this.distance = distance;
    }

    public Location getKey() {
        return key;
    }

    @Override
    public String toString() {
        return key.getCode() + "=" + distance;
    }
}
