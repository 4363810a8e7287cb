/*
 * An immutable triple of id, code and label for a region; several getters return the same id or
 * code under other names, so callers may use any of them.
 */
package app.track;

/**
 * Identity of a region on the map: the id of its city record, its key (such as "L_TH24") and its
 * title. The id and the key are each read under several names.
 */
public class Location {

    private long id;

    private String code;

    private String label;

    public Location(long id, String code, String label) {
        this.id = id;
        this.code = code;
        this.label = label;
    }

    public long getId() {
        return id;
    }

    /**
     * Same value as getId().
     */
    public long getKind() {
        return id;
    }

    /**
     * Same value as getId(); a city unit's region has the id of its location.
     */
    public long getRegionId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    /**
     * Same value as getCode().
     */
    public String getTimestamp() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        // The text form is the code alone, such as "L_TH24".
        return code;
    }
}
