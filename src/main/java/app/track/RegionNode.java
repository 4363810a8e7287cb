/*
 * Keeps one region's key, neighbour code text, kind, label, owner key, type, size, value and
 * Bounds, all set once by the constructor and read through getters.
 */
package app.track;

/**
 * A copy of the data of one region that a load worker looks neighbours and owners up in, so no
 * MapRegion is shared between threads for reading.
 */
public class RegionNode {

    private String key;
    private String neighborCodes;
    private long kind;
    private String label;
    private String ownerKey;
    private int type;
    private int size;
    private int value;
    private Bounds bounds;

    /**
     * No field is reassigned after construction, since there are no setters; the Bounds reference
     * is stored as given.
     */
    public RegionNode(String key, String neighborCodes, long kind, String label, String ownerKey, int type, int size, int value, Bounds bounds) {
        this.key = key;
        this.neighborCodes = neighborCodes;
        this.kind = kind;
        this.label = label;
        this.ownerKey = ownerKey;
        this.type = type;
        this.size = size;
        this.value = value;
        this.bounds = bounds;
    }

    public String getKey() {
        return key;
    }

    public long getKind() {
        return kind;
    }

    public String getLabel() {
        return label;
    }

    public String getOwnerKey() {
        return ownerKey;
    }

    public int getType() {
        return type;
    }

    public int getSize() {
        return size;
    }

    public int getValue() {
        return value;
    }

    public Bounds getBounds() {
        return bounds;
    }
}
