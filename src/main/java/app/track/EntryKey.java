/*
 * Holds a numeric code and a string key; both are set once in the constructor and only read
 * afterwards.
 */
package app.track;

/**
 * A lane's owner id with its code, used to find the owner of a region by its owner key.
 */
public class EntryKey {

    private long code;

    private String key;

    public EntryKey(long code, String key) {
        this.code = code;
        this.key = key;
    }

    public long getCode() {
        return code;
    }

    public String getKey() {
        return key;
    }
}
