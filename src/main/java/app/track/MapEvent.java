/*
 * Holds one event bar row whose value can change; every setValue call raises the count by one,
 * even when the value is the same.
 */
package app.track;

/**
 * One row of the event bars: the lane owner's id, code and name with a value. count tells how
 * often the value was set again after the event was made.
 */
public class MapEvent {

    private long id;

    private String code;

    private String name;

    private int value;

    private int count = 0;

    public MapEvent(long id, String code, String name, int value) {
        this.id = id;
        this.code = code;
        this.name = name;
        this.value = value;
    }

    public long getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
        // Example: created with 5, then set to 8 and to 8 again, the value is 8 and the count is
        // 2.
        count++;
    }

    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        return code + "=" + value;
    }
}
