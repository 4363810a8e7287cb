/*
 * Records one owner's hold on a region, together with the region's Location, scores, icon counts
 * and the Claim objects of other owners. Everything is fixed at construction except the display
 * name, which starts as the location's label and can be replaced.
 */
package app.track;

import java.util.ArrayList;

/**
 * The holding of one region by an owner: the owner id (the lane owner's id), the region's
 * location, its size and value, the counts of the icons drawn beside its label and the claims of
 * other owners on it.
 */
public class CityUnit {

    private long ownerId;
    private Location info;
    private String name;
    private int size;
    private int value;
    private int starCount;
    private int shieldCount;
    private int towerCount;
    private int flagCount;
    private int reserveA;
    private int reserveB;
    /**
     * Never null after construction; getClaims returns this list itself, so claims added to it
     * belong to the unit.
     */
    private ArrayList claims; // List[Claim]
    private int state;

    /**
     * The name starts as the location's label. A null claims list becomes an empty one.
     */
    public CityUnit(long ownerId, Location info, int size, int value, int starCount, int shieldCount, int towerCount, int flagCount, int reserveA, int reserveB, ArrayList claims, int state) {
        this.ownerId = ownerId;
        this.info = info;
        // The location must not be null, because its label is read here; setName later changes
        // only this copy, not the location.
        this.name = info.getLabel();
        this.size = size;
        this.value = value;
        this.starCount = starCount;
        this.shieldCount = shieldCount;
        this.towerCount = towerCount;
        this.flagCount = flagCount;
        this.reserveA = reserveA;
        this.reserveB = reserveB;
        this.claims = claims != null ? claims : new ArrayList();
        this.state = state;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public Location getInfo() {
        return info;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSize() {
        return size;
    }

    public int getValue() {
        return value;
    }

    public int getStarCount() {
        return starCount;
    }

    public int getShieldCount() {
        return shieldCount;
    }

    public int getTowerCount() {
        return towerCount;
    }

    public int getFlagCount() {
        return flagCount;
    }

    public ArrayList getClaims() {
        return claims;
    }

    @Override
    public String toString() {
        // Example: the code "L_TH24" with owner 7 gives "L_TH24>7".
        return info.getCode() + ">" + ownerId;
    }
}
