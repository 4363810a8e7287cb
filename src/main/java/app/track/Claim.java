/*
 * An immutable pair of an owner id and a value, kept in a CityUnit's claim list.
 */
package app.track;

/**
 * A claim of another owner on a city unit, with its value.
 */
public class Claim {

    private long ownerId;

    private int value;

    public Claim(long ownerId, int value) {
        this.ownerId = ownerId;
        this.value = value;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public int getValue() {
        return value;
    }
}
