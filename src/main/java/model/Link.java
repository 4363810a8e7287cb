/*
 * Holds one read-only link result: a code and a value, both fixed at construction with no setters.
 */
package model;

/**
 * A link of a country's own map to a country: the linked country's code ("L_LX" marks the map
 * link itself) and the tech value stored with it.
 */
public class Link {
    private String code;
    private int value;

    public Link(String code, int value) {
        this.code = code;
        this.value = value;
    }

    public String getCode() {
        return code;
    }

    public int getValue() {
        return value;
    }
}
