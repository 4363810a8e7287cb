/*
 * Holds one game's map data in plain lists and answers lookups by id or code from hash indexes
 * built over those lists. Loading code fills the lists with the setters or addSession, then calls
 * rebuild for each part; the indexes follow the lists only after that call. rebuild(4) also
 * recounts every session from the unit index and publishes one flag event per lane. Parts 2 and 3
 * must therefore be rebuilt before part 4 for its figures to be current. The clear methods swap in
 * new empty lists and indexes, and applyState(0) zeroes the figures without touching the lists.
 */
package eu.valriza.game.asiamap;

import app.track.Border;
import app.track.BorderPoint;
import app.track.CityUnit;
import app.track.DiplomaticState;
import app.track.Interval;
import app.track.Lane;
import app.track.MapEvent;
import app.track.MapRegion;
import app.track.Session;
import app.track.TurnStamp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The game model of one map: its regions, the lanes (one per country), the city units that say
 * who holds which region, the sessions (one per lane, kept in records), the other lists of the
 * game's history and the events the map view shows. Lookups run on indexes that rebuild(1..4)
 * makes; each returns null for an unknown id or code.
 */
public class GameMap {

    // Region types (regionPaths slot 3) and lane types (Country.getType())
    public static final int TYPE_COUNTRY = 1;
    public static final int TYPE_OCEAN = 2;
    public static final int TYPE_NEUTRAL = 3;
    public static final int TYPE_AREA = 4;
    public static final int TYPE_SPECIAL = 5;
    public static final int TYPE_SUBJECT = 6;

    /**
     * Regions of this type are not linked as neighbours, and lanes of this type show no flag event.
     */
    public static final int EXCLUDED_KIND = TYPE_OCEAN;

    /**
     * Figures of one session.
     */
    public static class SessionStats {
        /**
         * Filled only by getSessionStats; a new object starts at 0.
         */
        public int score;
    }

    private long mapId = 0;
    private int turn = 0;
    private int currentPlayer = 0;
    private HashMap<Integer, Long> playerLanes = new HashMap<Integer, Long>();

    /**
     * These lists are raw. regions, lanes and cityUnits are cast to their element type wherever
     * they are read, so an element of another type fails at the next rebuild or scan. Only records
     * skips entries that are not sessions.
     */
    private ArrayList regions = new ArrayList(); // List[MapRegion]
    private ArrayList lanes = new ArrayList(); // List[Lane]
    private ArrayList cityUnits = new ArrayList(); // List[CityUnit]
    private ArrayList records = new ArrayList(); // List[Session]
    private ArrayList events = new ArrayList();
    private ArrayList paths = new ArrayList();
    private ArrayList orders = new ArrayList();
    private ArrayList moves = new ArrayList();
    private ArrayList logEvents = new ArrayList(); // List[MapEvent]
    private ArrayList flagEvents = new ArrayList(); // List[MapEvent]

    // Indexes. Each rebuild makes new maps and then swaps them in, so a reader on another thread
    // sees either the old or the new index.
    private HashMap<Long, MapRegion> regionsById = new HashMap<Long, MapRegion>();
    private HashMap<String, MapRegion> regionsByCode = new HashMap<String, MapRegion>();
    private HashMap<String, Lane> lanesByCode = new HashMap<String, Lane>();
    private HashMap<Long, Lane> lanesByOwner = new HashMap<Long, Lane>();
    /**
     * One template per lane code, made by rebuild(2). setCountryName can replace entries, but only
     * until the next rebuild(2) makes them from the lanes again.
     */
    private HashMap<String, MapEvent> eventTemplates = new HashMap<String, MapEvent>();
    private HashMap<Long, CityUnit> unitsByRegion = new HashMap<Long, CityUnit>();
    private HashMap<String, CityUnit> unitsByCode = new HashMap<String, CityUnit>();
    /**
     * The values are the index's own lists, and getCityUnitsBySession hands them out as they are.
     */
    private HashMap<Long, ArrayList> unitsByOwner = new HashMap<Long, ArrayList>();
    private HashMap<Long, Session> sessionsByOwner = new HashMap<Long, Session>();
    private HashMap<String, Session> sessionsByCode = new HashMap<String, Session>();

    private HashMap<String, String> countryDescriptions = new HashMap<String, String>();
    private HashMap<String, List> countryLists = new HashMap<String, List>();

    public GameMap() {
    }

    public long getMapId() {
        return mapId;
    }

    public void setMapId(long mapId) {
        this.mapId = mapId;
    }

    /**
     * The map id, as getMapId().
     */
    public long getId() {
        return mapId;
    }

    public int getTurn() {
        return turn;
    }

    public void setTurn(int turn) {
        this.turn = turn;
    }

    public int getCurrentPlayer() {
        return currentPlayer;
    }

    public void setCurrentPlayer(int currentPlayer) {
        this.currentPlayer = currentPlayer;
    }

    /**
     * Gives the player the lane whose owner has the given id.
     */
    public void setPlayerLane(int player, long laneOwnerId) {
        playerLanes.put(player, laneOwnerId);
    }

    public ArrayList getRegions() {
        return regions;
    }

    /**
     * The setters replace the list only; lookups keep answering from the old index until the
     * matching rebuild runs.
     */
    public void setRegions(ArrayList regions) {
        this.regions = regions;
    }

    public ArrayList getLanes() {
        return lanes;
    }

    public void setLanes(ArrayList lanes) {
        this.lanes = lanes;
    }

    public ArrayList getCityUnits() {
        return cityUnits;
    }

    public void setCityUnits(ArrayList cityUnits) {
        this.cityUnits = cityUnits;
    }

    /**
     * The sessions live in this list.
     */
    public ArrayList getRecords() {
        return records;
    }

    public void setRecords(ArrayList records) {
        this.records = records;
    }

    public ArrayList getEvents() {
        return events;
    }

    public void setEvents(ArrayList events) {
        this.events = events;
    }

    public ArrayList getPaths() {
        return paths;
    }

    public void setPaths(ArrayList paths) {
        this.paths = paths;
    }

    public ArrayList getOrders() {
        return orders;
    }

    public void setOrders(ArrayList orders) {
        this.orders = orders;
    }

    public ArrayList getMoves() {
        return moves;
    }

    public void setMoves(ArrayList moves) {
        this.moves = moves;
    }

    /**
     * Adds the session to records, so it travels with them when records are copied.
     */
    public void addSession(Session session) {
        // Not indexed until rebuild(4), so getSessionByOwner and getSessionByCode miss it before
        // that.
        records.add(session);
    }

    public ArrayList getLogEvents() {
        return logEvents;
    }

    public ArrayList getFlagEvents() {
        return flagEvents;
    }

    /**
     * New lists are made, so a list handed out earlier (or held by a load task) is not emptied.
     */
    public void clearRegions() {
        regions = new ArrayList();
        regionsById = new HashMap<Long, MapRegion>();
        regionsByCode = new HashMap<String, MapRegion>();
    }

    public void clearLanes() {
        lanes = new ArrayList();
        lanesByCode = new HashMap<String, Lane>();
        lanesByOwner = new HashMap<Long, Lane>();
        // Without templates, getEventTemplate falls back to code-named templates until rebuild(2)
        // runs.
        eventTemplates = new HashMap<String, MapEvent>();
    }

    /**
     * Drops the city units and the sessions, so the next load builds them again.
     */
    public void clearProgress() {
        // flagEvents are kept, so they still show the old figures until applyState or rebuild(4)
        // replaces them.
        cityUnits = new ArrayList();
        records = new ArrayList();
        unitsByRegion = new HashMap<Long, CityUnit>();
        unitsByCode = new HashMap<String, CityUnit>();
        unitsByOwner = new HashMap<Long, ArrayList>();
        sessionsByOwner = new HashMap<Long, Session>();
        sessionsByCode = new HashMap<String, Session>();
    }

    public void clearHistory() {
        events = new ArrayList();
        paths = new ArrayList();
        orders = new ArrayList();
        moves = new ArrayList();
        logEvents = new ArrayList();
        // Also empties the flag events that rebuild(4) made.
        flagEvents = new ArrayList();
    }

    /**
     * Rebuilds the indexes of one part: 1 regions (by id and key), 2 lanes (by code and owner id,
     * with one event template per lane), 3 city units (by region id, key and owner id), 4 sessions
     * (by owner id and code), after which the session figures and flag events are worked out.
     */
    public void rebuild(int part) {
        if (part == 1) {
            HashMap<Long, MapRegion> byId = new HashMap<Long, MapRegion>();
            HashMap<String, MapRegion> byCode = new HashMap<String, MapRegion>();
            for (int i = 0; i < regions.size(); i++) {
                MapRegion region = (MapRegion) regions.get(i);
                // A later region with the same id or code replaces the earlier one in the index,
                // while both stay in the list.
                byId.put(region.getLocation().getId(), region);
                byCode.put(region.getLocation().getCode(), region);
            }
            regionsById = byId;
            regionsByCode = byCode;
        } else if (part == 2) {
            HashMap<String, Lane> byCode = new HashMap<String, Lane>();
            HashMap<Long, Lane> byOwner = new HashMap<Long, Lane>();
            HashMap<String, MapEvent> templates = new HashMap<String, MapEvent>();
            for (int i = 0; i < lanes.size(); i++) {
                Lane lane = (Lane) lanes.get(i);
                // Null slots in the list are skipped, here and in applyState(1).
                if (lane == null) {
                    continue;
                }
                // The owner's label serves as the lane code, and its timestamp as the owner id
                // that units and sessions point to. The template starts with value 0.
                byCode.put(lane.getOwner().getLabel(), lane);
                byOwner.put(lane.getOwner().getTimestamp(), lane);
                templates.put(lane.getOwner().getLabel(), new MapEvent(lane.getOwner().getTimestamp(), lane.getOwner().getLabel(), lane.getOwner().getDetail(), 0));
            }
            lanesByCode = byCode;
            lanesByOwner = byOwner;
            eventTemplates = templates;
        } else if (part == 3) {
            HashMap<Long, CityUnit> byRegion = new HashMap<Long, CityUnit>();
            HashMap<String, CityUnit> byCode = new HashMap<String, CityUnit>();
            HashMap<Long, ArrayList> byOwner = new HashMap<Long, ArrayList>();
            for (int i = 0; i < cityUnits.size(); i++) {
                CityUnit unit = (CityUnit) cityUnits.get(i);
                // If two units sit on one region, the later one wins in the region and code
                // indexes, but both go into their owners' lists and so into the session figures.
                byRegion.put(unit.getInfo().getRegionId(), unit);
                byCode.put(unit.getInfo().getCode(), unit);
                ArrayList owned = byOwner.get(unit.getOwnerId());
                if (owned == null) {
                    owned = new ArrayList();
                    byOwner.put(unit.getOwnerId(), owned);
                }
                owned.add(unit);
            }
            unitsByRegion = byRegion;
            unitsByCode = byCode;
            unitsByOwner = byOwner;
        } else if (part == 4) {
            HashMap<Long, Session> byOwner = new HashMap<Long, Session>();
            HashMap<String, Session> byCode = new HashMap<String, Session>();
            for (int i = 0; i < records.size(); i++) {
                // records may hold other entries; only sessions are indexed and counted.
                if (!(records.get(i) instanceof Session)) {
                    continue;
                }
                Session session = (Session) records.get(i);
                byOwner.put(session.getOwner().getTimestamp(), session);
                byCode.put(session.getOwner().getLabel(), session);
            }
            sessionsByOwner = byOwner;
            sessionsByCode = byCode;
            // recalculate reads unitsByOwner, so rebuild(3) must have run for current counts;
            // applyState(1) then reads the lanes list and the session index just built.
            recalculate();
            applyState(1, null);
        }
    }

    /**
     * Phase 0 resets the game state: region marks, session figures and flag events. Phase 1
     * publishes the session figures: one flag event per lane (oceans left out), valued with the
     * lane's region count. The data argument is not read.
     */
    public void applyState(int phase, Object data) {
        if (phase == 0) {
            // The counts go to 0 here and stay there until recalculate runs; the unit index is
            // left as it is.
            for (int i = 0; i < regions.size(); i++) {
                ((MapRegion) regions.get(i)).setState(0);
            }
            for (int i = 0; i < records.size(); i++) {
                if (records.get(i) instanceof Session) {
                    Session session = (Session) records.get(i);
                    session.setCount(0);
                    session.setTotal(0);
                    session.setSplitOne(0);
                    session.setSplitTwo(0);
                }
            }
            flagEvents = new ArrayList();
        } else if (phase == 1) {
            ArrayList flags = new ArrayList();
            for (int i = 0; i < lanes.size(); i++) {
                Lane lane = (Lane) lanes.get(i);
                if (lane == null || lane.getKind() == EXCLUDED_KIND) {
                    continue;
                }
                Session session = sessionsByOwner.get(lane.getOwner().getTimestamp());
                if (session != null) {
                    // Lanes without a session get no event. A lane whose owner holds 3 units gets
                    // an event valued 3, since recalculate set count to the number of units.
                    flags.add(new MapEvent(lane.getOwner().getTimestamp(), lane.getOwner().getLabel(), lane.getOwner().getDetail(), session.getCount()));
                }
            }
            flagEvents = flags;
        }
    }

    /**
     * Works out each session's figures from the units its owner holds: count is the number of
     * units, total and income (split one) the sum of their values, expense (split two) the sum
     * of their sizes.
     */
    public void recalculate() {
        for (int i = 0; i < records.size(); i++) {
            if (!(records.get(i) instanceof Session)) {
                continue;
            }
            Session session = (Session) records.get(i);
            ArrayList owned = getCityUnitsBySession(session.getOwner().getTimestamp());
            // Units valued 10 and 5 with sizes 2 and 1 give count 2, total and split one 15, and
            // split two 3. The int sums wrap on overflow.
            int value = 0;
            int size = 0;
            for (int j = 0; j < owned.size(); j++) {
                CityUnit unit = (CityUnit) owned.get(j);
                value += unit.getValue();
                size += unit.getSize();
            }
            session.setCount(owned.size());
            session.setTotal(value);
            session.setSplitOne(value);
            session.setSplitTwo(size);
        }
    }

    /**
     * Greatest map x of any border point, the width of the map in map units.
     */
    public float getMapSizeX() {
        return getMapSize(true);
    }

    /**
     * Greatest map y of any border point, the height of the map in map units.
     */
    public float getMapSizeY() {
        return getMapSize(false);
    }

    private float getMapSize(boolean alongX) {
        // Measured from 0, not from the smallest coordinate, and 0 when there are no regions or
        // points. Every call walks every border point.
        float size = 0f;
        for (int i = 0; i < regions.size(); i++) {
            ArrayList borders = ((MapRegion) regions.get(i)).getBorders();
            for (int j = 0; j < borders.size(); j++) {
                Border border = (Border) borders.get(j);
                for (int k = 0; k < border.points.size(); k++) {
                    BorderPoint p = border.points.get(k);
                    size = Math.max(size, alongX ? p.baseX : p.baseY);
                }
            }
        }
        return size;
    }

    public MapRegion getRegion(long regionId) {
        return regionsById.get(regionId);
    }

    public MapRegion getRegionByCode(String key) {
        return regionsByCode.get(key);
    }

    /**
     * The unit on the region with the given id.
     */
    public CityUnit getCityUnit(long regionId) {
        return unitsByRegion.get(regionId);
    }

    public CityUnit getCityUnitByCode(String regionKey) {
        return unitsByCode.get(regionKey);
    }

    /**
     * All units of the owner with the given id, or an empty list.
     */
    public ArrayList getCityUnitsBySession(long ownerId) {
        ArrayList owned = unitsByOwner.get(ownerId);
        // An owner with no units gets a new empty list, so adding to it changes nothing. An owned
        // list is the index's own, so changing it changes the index.
        return owned != null ? owned : new ArrayList();
    }

    public int getRegionCount(long ownerId) {
        // Counts units, the same figure that recalculate stores as the session count.
        return getCityUnitsBySession(ownerId).size();
    }

    /**
     * The lane whose owner has the given id.
     */
    public Lane getLane(long ownerId) {
        return lanesByOwner.get(ownerId);
    }

    /**
     * The lane whose owner code (such as "L_TH") is given.
     */
    public Lane getLaneByCode(String code) {
        return lanesByCode.get(code);
    }

    /**
     * Same lookup as getLaneByCode.
     */
    public Lane findLane(String code) {
        return getLaneByCode(code);
    }

    /**
     * The lane of the owner of the unit on the region.
     */
    public Lane getLaneByRegion(long regionId) {
        CityUnit unit = getCityUnit(regionId);
        return unit != null ? getLane(unit.getOwnerId()) : null;
    }

    public Session getSessionByOwner(long ownerId) {
        return sessionsByOwner.get(ownerId);
    }

    public Session getSessionByCode(String laneCode) {
        return sessionsByCode.get(laneCode);
    }

    /**
     * The session of the owner of the unit on the region.
     */
    public Session getSessionByRegion(long regionId) {
        CityUnit unit = getCityUnit(regionId);
        return unit != null ? getSessionByOwner(unit.getOwnerId()) : null;
    }

    /**
     * The session's relations: one Interval per neighbour lane its lane lists (";"-separated
     * codes in the lane label), in the neutral state, with the neighbour owner's id as index.
     */
    public ArrayList getRelations(Session session) {
        ArrayList relations = new ArrayList();
        Lane lane = getLane(session.getOwner().getTimestamp());
        if (lane == null || lane.getNeighborCodes() == null) {
            return relations;
        }
        // Codes without a lane and the lane's own code are skipped, and a repeated code adds a
        // repeated interval. For example, "L_LA;L_XX;L_TH" on lane L_TH, where L_XX has no lane,
        // gives one interval, for L_LA.
        String[] codes = lane.getNeighborCodes().split(";");
        for (int i = 0; i < codes.length; i++) {
            Lane other = getLaneByCode(codes[i]);
            if (other != null && other != lane) {
                // The neighbour's owner id is cast to int to become the interval's index.
                relations.add(new Interval(0L, 0L, DiplomaticState.dsNeutralSet, (int) other.getOwner().getTimestamp()));
            }
        }
        return relations;
    }

    /**
     * score is the sum of the values of the units the session's owner holds.
     */
    public SessionStats getSessionStats(Session session) {
        SessionStats stats = new SessionStats();
        ArrayList owned = getCityUnitsBySession(session.getOwner().getTimestamp());
        // The same sum as the total that recalculate stores, but worked out at call time from the
        // unit index.
        for (int i = 0; i < owned.size(); i++) {
            stats.score += ((CityUnit) owned.get(i)).getValue();
        }
        return stats;
    }

    /**
     * Sum of the values of all units on the map.
     */
    public int getTotalValue() {
        int total = 0;
        // Walks the list, not the index, so it also counts units added before rebuild(3) and units
        // that share a region.
        for (int i = 0; i < cityUnits.size(); i++) {
            total += ((CityUnit) cityUnits.get(i)).getValue();
        }
        return total;
    }

    public TurnStamp getTurnStamp(int index) {
        // Only the index is used; the stamp's second value is always 0.
        return new TurnStamp(index, 0L);
    }

    /**
     * The event template of the lane with the code; a code without a lane gets a template named
     * after the code, so the result is never null.
     */
    public MapEvent getEventTemplate(String laneCode) {
        MapEvent template = eventTemplates.get(laneCode);
        // The fallback is made on each call and not stored. It has id 0, and the code serves as
        // both its name and its detail.
        return template != null ? template : new MapEvent(0L, laneCode, laneCode, 0);
    }

    /**
     * Renames the unit with the region key; a lane code instead renames the lane's event
     * template, so later log events carry the name.
     */
    public void setCountryName(String code, String name) {
        // The region key is tried first, so a code that names both a unit and a lane renames only
        // the unit.
        CityUnit unit = getCityUnitByCode(code);
        if (unit != null) {
            unit.setName(name);
            return;
        }
        MapEvent template = eventTemplates.get(code);
        if (template != null) {
            // Keeps the template's id and sets its value to 0. The lane itself is unchanged, so
            // the next rebuild(2) brings back the lane's own name. A code matching neither a unit
            // nor a template is ignored.
            eventTemplates.put(code, new MapEvent(template.getId(), code, name, 0));
        }
    }

    public void setCountryDescription(String code, String text) {
        // Stored per code; a second call with the same code replaces the text.
        countryDescriptions.put(code, text);
    }

    public void setCountryList(String value, List list) {
        countryLists.put(value, list);
    }

    @Override
    public String toString() {
        // For example "map=7 turn=3".
        return "map=" + mapId + " turn=" + turn;
    }
}
