/*
 * Stores one row of the relations table as a value that is fixed once built. All fields are set in
 * the constructor and only read afterwards.
 */
package model;

/**
 * Ownership of one region on one map at one turn: the region (city) key and the owner's lane
 * code. The city id is filled only by queries that join the city of the region key.
 */
public class RelationRecord {
    private long id;
    private long mapId;
    private int turn;
    private int type;
    private String regionKey;
    private String ownerKey;
    private long cityId;

    /**
     * Used by queries that do not join cities. The city id is then 0, which means it was not
     * looked up, not that it names a city.
     */
    public RelationRecord(long id, long mapId, int turn, int type, String regionKey, String ownerKey) {
        this(id, mapId, turn, type, regionKey, ownerKey, 0);
    }

    public RelationRecord(long id, long mapId, int turn, int type, String regionKey, String ownerKey, long cityId) {
        this.id = id;
        this.mapId = mapId;
        this.turn = turn;
        this.type = type;
        this.regionKey = regionKey;
        this.ownerKey = ownerKey;
        this.cityId = cityId;
    }

    public long getId() {
        return id;
    }

    public long getMapId() {
        return mapId;
    }

    public int getTurn() {
        return turn;
    }

    public int getType() {
        return type;
    }

    public String getRegionKey() {
        return regionKey;
    }

    public String getOwnerKey() {
        return ownerKey;
    }

    public long getCityId() {
        return cityId;
    }
}
