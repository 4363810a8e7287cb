/*
 * Exposes the three texts a province label needs from any row.
 */
package model;

/**
 * A row that labels a province on the map: its code (the region key) and its names.
 */
public interface LabelItem {
    String getName();

    String getLocalName();

    String getCode();
}
