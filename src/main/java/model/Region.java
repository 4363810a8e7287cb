/*
 * Carries the id, key and name that keyed rows share. Key and name can change through setters, but
 * the id is fixed once built. The no-argument constructor gives id 0 and empty texts.
 */
package model;

/**
 * Base of the keyed rows: a database id, a key and a name. Map rows and country rows are also
 * handed out as a Region when only these three values are needed.
 */
public class Region {
    private Long id;
    private String key;
    private String name;

    public Region() {
        this(0L, "", "");
    }

    public Region(Long id, String key, String name) {
        this.id = id;
        this.key = key;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
