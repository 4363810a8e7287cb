/*
 * Holds one city row, the values joined from its country, and view state. The constructor fills
 * the stored and joined columns. The flag resource id, display name, info text, label and the two
 * drawables keep their defaults until their setters run. Several getters read the same field under
 * two names (getType and getRowType, getFlag and getImageName, getPath and getImagePath), so one
 * write changes both readings. Through LabelItem, the name, the local name and the key returned as
 * the code are what a province label reads.
 */
package model;

import android.graphics.drawable.Drawable;

/**
 * A city row. Its key is the key of its province in the map data. The country name, region,
 * subregion and code are joined from its country; the flag, texts and drawables are set by the
 * list screens.
 */
public class City extends Region implements LabelItem {
    /**
     * Every text field starts as "", so a City built with the no-argument constructor returns no
     * null from these getters. The full constructor stores whatever it is given, null included.
     */
    private String localName = "";
    private String region = "";
    private String description = "";
    private long countryId;
    private int type;
    private int category;
    private int status;
    private int level;
    private int regionIndex;
    private String flag = "";
    private String path = "";
    private String countryName = "";
    private String countryRegion = "";
    private String countrySubregion = "";
    private String countryCode = "";
    private int flagResId;
    private String displayName = "";
    private String infoText = "";
    private String label = "";
    private int distance;
    /**
     * Both drawables are null until setLargeDrawable or setSmallDrawable runs; nothing in this
     * class builds them.
     */
    private Drawable largeDrawable;
    private Drawable smallDrawable;

    /**
     * Region() sets id 0 and an empty key and name, so this is a blank row with every field at its
     * default.
     */
    public City() {
        super();
    }

    /**
     * Fills every stored and joined column. flagResId, distance, displayName, infoText, label and
     * the two drawables keep their defaults (0, "" or null).
     */
    public City(Long id, String key, String name, String localName, String region, String description,
                long countryId, int type, int category, int status, int level, int regionIndex, String flag,
                String path, String countryName, String countryRegion, String countrySubregion, String countryCode) {
        super(id, key, name);
        this.localName = localName;
        this.region = region;
        this.description = description;
        this.countryId = countryId;
        this.type = type;
        this.category = category;
        this.status = status;
        this.level = level;
        this.regionIndex = regionIndex;
        this.flag = flag;
        this.path = path;
        this.countryName = countryName;
        this.countryRegion = countryRegion;
        this.countrySubregion = countrySubregion;
        this.countryCode = countryCode;
    }

    public String getLocalName() {
        return localName;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    /**
     * The code of the city is its key, the key of its province on the map.
     */
    public String getCode() {
        return getKey();
    }

    public String getRegion() {
        return region;
    }

    public String getDescription() {
        return description;
    }

    public long getCountryId() {
        return countryId;
    }

    /**
     * The stored type; the city list reuses it as the row type (0 city row, 1 ad row).
     */
    public int getType() {
        return type;
    }

    public int getRowType() {
        return type;
    }

    /**
     * Writes the stored type itself, so getType returns the row type from then on as well.
     */
    public void setRowType(int rowType) {
        this.type = rowType;
    }

    public int getCategory() {
        return category;
    }

    public int getStatus() {
        return status;
    }

    public int getLevel() {
        return level;
    }

    public int getRegionIndex() {
        return regionIndex;
    }

    /**
     * Asset name of the city's own image, or "".
     */
    public String getFlag() {
        return flag;
    }

    public String getImageName() {
        return flag;
    }

    /**
     * Path of the city's own image file, or "".
     */
    public String getPath() {
        return path;
    }

    public String getImagePath() {
        return path;
    }

    /**
     * 0 when the city shows its country's flag resource, 1 when it has its own image file.
     */
    public int getImageSource() {
        // The path must not be null here because equals is called on it. Example: path "" gives 0,
        // and "/x/img.png" gives 1.
        return path.equals("") ? 0 : 1;
    }

    public int getImageResId() {
        return flagResId;
    }

    public void setFlagResId(int flagResId) {
        this.flagResId = flagResId;
    }

    /**
     * The title used in labels, which is the name.
     */
    public String getTitle() {
        return getName();
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCountryRegion() {
        return countryRegion;
    }

    public String getCountrySubregion() {
        return countrySubregion;
    }

    public String getCountryCode() {
        return countryCode;
    }

    /**
     * Text the city search matches: the name and the local name.
     */
    public String getSearchText() {
        // Joins with a single space, so an empty local name leaves a trailing space. Example: name
        // "Lyon" and local name "" give "Lyon ".
        return getName() + " " + localName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getInfo() {
        return infoText;
    }

    public void setInfoText(String infoText) {
        this.infoText = infoText;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Distance to a selected place. Nothing measures it, so it stays 0 and is not shown.
     */
    public int getDistance() {
        return distance;
    }

    public Drawable getLargeDrawable() {
        return largeDrawable;
    }

    public void setLargeDrawable(Drawable largeDrawable) {
        this.largeDrawable = largeDrawable;
    }

    public Drawable getSmallDrawable() {
        return smallDrawable;
    }

    public void setSmallDrawable(Drawable smallDrawable) {
        this.smallDrawable = smallDrawable;
    }
}
