/*
 * Holds one country row as the lists and the editor read and change it. The constructor takes
 * every stored column plus two drawables, and setters let the row be changed before it is written
 * elsewhere. Many getters are second names for one field (getCode and getCountryCode, getFlagName
 * and getIconId, getRegionCode and getFallbackName, getRegion and getPrefix, getSubregion and
 * getSuffix, getFlagImage and getImage, getParentId and getMapId), so one setter changes both
 * readings. Label, city name and region name are not constructor columns: they start as "" and
 * change only through their setters.
 */
package model;

import android.graphics.drawable.Drawable;

/**
 * A country row, which is also a lane of the game map. A built-in country (kind 0) shows a
 * bundled flag drawable and its code is its lane code; a user-made country (kind 1) shows its
 * stored image. The region code holds the name of the capital city picked in the editor, the
 * capital code the key of the capital city, the neighbours the ";"-separated codes of the
 * neighbouring lanes, and the parent id the country's own map.
 */
public class Country {
    private long id;
    private String identifier;
    private int type;
    private String description;
    private int kind;
    private int status;
    private String name;
    private String imagePath;
    private String color;
    private String code;
    private String flagName;
    private String regionCode;
    private int level;
    /**
     * The getter and setter pass this array by reference, so changing the returned array changes
     * this row's bytes too.
     */
    private byte[] imageBytes;
    private String region;
    private String subregion;
    private String neighbours;
    private Drawable thumbnail;
    private Drawable flagImage;
    private String cityCode;
    private String capitalCode;
    /**
     * removeCountry deletes this map, with its relations and links, only when the value is above
     * 0.
     */
    private long parentId;
    private int category;
    private String label = "";
    private String cityName = "";
    private String regionName = "";

    /**
     * Stores every argument as given, null included. Only label, cityName and regionName get ""
     * from their initialisers.
     */
    public Country(long id, String identifier, int type, String description, int kind, int status, String name,
                   String imagePath, String color, String code, String flagName, String regionCode, int level,
                   byte[] imageBytes, String region, String subregion, String neighbours, Drawable thumbnail,
                   Drawable flagImage, String cityCode, String capitalCode, long parentId, int category) {
        this.id = id;
        this.identifier = identifier;
        this.type = type;
        this.description = description;
        this.kind = kind;
        this.status = status;
        this.name = name;
        this.imagePath = imagePath;
        this.color = color;
        this.code = code;
        this.flagName = flagName;
        this.regionCode = regionCode;
        this.level = level;
        this.imageBytes = imageBytes;
        this.region = region;
        this.subregion = subregion;
        this.neighbours = neighbours;
        this.thumbnail = thumbnail;
        this.flagImage = flagImage;
        this.cityCode = cityCode;
        this.capitalCode = capitalCode;
        this.parentId = parentId;
        this.category = category;
    }

    public long getId() {
        return id;
    }

    /**
     * The key "L_nn" (for a built-in country its lane code).
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * Lane type, one of GameMap.TYPE_*.
     */
    public int getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    /**
     * 0 built-in (bundled flag drawable), 1 user-made (stored image).
     */
    public int getKind() {
        return kind;
    }

    /**
     * 0 protected (read-only in the editor), 1 editable.
     */
    public int getStatus() {
        return status;
    }

    /**
     * Nothing here checks the value, so any int is kept, not only the 0 and 1 the getter
     * describes.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * "#RRGGBB", "#AARRGGBB" or "".
     */
    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCountryCode() {
        return code;
    }

    /**
     * Drawable name of the bundled flag.
     */
    public String getFlagName() {
        return flagName;
    }

    public String getIconId() {
        return flagName;
    }

    /**
     * Name of the capital city.
     */
    public String getRegionCode() {
        return regionCode;
    }

    /**
     * Takes the capital's name, not a code, and getFallbackName returns this same value.
     */
    public void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    /**
     * The stored capital city name, shown when no city row matches.
     */
    public String getFallbackName() {
        return regionCode;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public byte[] getImageBytes() {
        return imageBytes;
    }

    public void setImageBytes(byte[] imageBytes) {
        this.imageBytes = imageBytes;
    }

    public String getRegion() {
        return region;
    }

    public String getPrefix() {
        return region;
    }

    public String getSubregion() {
        return subregion;
    }

    public String getSuffix() {
        return subregion;
    }

    /**
     * The ";"-separated lane codes of the neighbours.
     */
    public String getNeighbours() {
        return neighbours;
    }

    public Drawable getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Drawable thumbnail) {
        this.thumbnail = thumbnail;
    }

    public Drawable getFlagImage() {
        return flagImage;
    }

    public Drawable getImage() {
        return flagImage;
    }

    public void setFlagImage(Drawable flagImage) {
        this.flagImage = flagImage;
    }

    public String getCityCode() {
        return cityCode;
    }

    /**
     * Key of the capital city.
     */
    public String getCapitalCode() {
        return capitalCode;
    }

    /**
     * Id of the country's own map, 0 for none.
     */
    public long getParentId() {
        return parentId;
    }

    public long getMapId() {
        return parentId;
    }

    /**
     * With 0 the country has no own map, and removeCountry then deletes only the country row.
     */
    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    /**
     * Bit flag of the country type: 1, 2, 4, 8, 16 or 32.
     */
    public int getCategory() {
        return category;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getRegionName() {
        return regionName;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }
}
