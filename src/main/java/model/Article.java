/*
 * Holds one map row with only the name changeable after construction. getTitle returns that same
 * name, so setName also changes the list title.
 */
package model;

/**
 * A map row: type 0 is a game map, type 1 a country's own map. State 0 is new, 1 and 2 ask for a
 * reset of the stored game, 3 restores the saved game at the stored turn.
 */
public class Article {
    private long id;
    private String name;
    private int type;
    /**
     * The date is kept as text and is not parsed here, unlike time, which is a number in ms.
     */
    private String date;
    private long order;
    /**
     * state, turn and installed are stored as given, with no range check.
     */
    private int state;
    private int turn;
    private int installed;
    private long time;

    public Article(long id, String name, int type, String date, long order, int state, int turn, int installed, long time) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.date = date;
        this.order = order;
        this.state = state;
        this.turn = turn;
        this.installed = installed;
        this.time = time;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The list title, which is the name.
     */
    public String getTitle() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getDate() {
        return date;
    }

    /**
     * Sort order among the maps.
     */
    public long getOrder() {
        return order;
    }

    public int getState() {
        return state;
    }

    public int getTurn() {
        return turn;
    }

    public int getInstalled() {
        return installed;
    }

    /**
     * Time of the last change in ms.
     */
    public long getTime() {
        return time;
    }
}
