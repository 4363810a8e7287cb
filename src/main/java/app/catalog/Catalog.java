/*
 * Wraps one untyped list that starts empty; callers fill it through getEntries.
 */
package app.catalog;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of entries.
 */
public class Catalog {

    private ArrayList entries = new ArrayList();

    public Catalog() {
    }

    /**
     * The list itself, so entries added to it stay in the catalog.
     */
    public List getEntries() {
        return entries;
    }
}
