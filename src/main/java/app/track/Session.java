/*
 * Keeps the running state of one session owned by a LogEntry: position, round and stage, count and
 * total, four split numbers, and lists of Voyage records, Shipment events, Waypoint penalties, Leg
 * entrants and Span splits. Records get increasing launch times from a serial counter, entrants
 * are screened by harbor owner id, and getLastGap compares the two newest splits. writeToParcel
 * and the Parcel constructor must keep the same field order; the split numbers and split spans are
 * not written, so they come back as zero and empty.
 */
package app.track;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Session implements Parcelable {

    private LogEntry owner;

    /**
     * Counter for addRecord; it starts at 0 and is parcelled, so numbering continues after a
     * restore.
     */
    private long serial;

    private int position;

    private int round;

    private int stage;

    private int total;

    private int count;

    // split values

    private int splitOne;

    private int splitTwo;

    private int splitThree;

    private int splitFour;

    // [Voyage]
    private ArrayList records = new ArrayList ();

    // [Shipment]
    private ArrayList events = new ArrayList ();

    // [Waypoint]
    private ArrayList penalties = new ArrayList ();

    // [Leg]
    private ArrayList entrants = new ArrayList ();

    // [Span], not parcelled
    private ArrayList splits = new ArrayList ();

    public void setCount (int count) {
        this.count = count;
    }

    public void setTotal (int total) {
        this.total = total;
    }

    public int reduceCount (int count) {
        if (count > this.getCount ()) {
            return 0;
        }
        this.setTotal (this.getCount () - count);
        return this.getCount ();
    }

    /**
     * Returns 0 and leaves total unchanged when the amount exceeds total, so a 0 result can also
     * mean an exact reduction to zero; e.g. total 10 and amount 4 give 6.
     */
    public int reduceTotal (int count) {
        if (count > this.getTotal ()) {
            return 0;
        }
        this.setTotal (this.getTotal () - count);
        return this.getTotal ();
    }

    public void addEntrant (Leg entrant) {
        for (int i = 0; i < this.entrants.size (); i++) {
            Leg leg = (Leg) this.entrants.get (i);
            // Returns without adding when an existing entrant's harbor has an owner with the same
            // id, so the first Leg for that owner is kept.
            if (leg.getHarbor ().getOwner ().getId () == entrant.getHarbor ().getOwner ().getId ()) {
                return; // already present
            }
        }
        this.entrants.add (entrant);
    }

    public void addSplit (int s, int e) {
        this.splits.add (new Span (s, e));
    }

    public int describeContents () {
        return 0;
    }

    public void addPenalty (Shipment penalty) {
        this.events.add (penalty);
    }

    public void addRecord (Voyage record) {
        // serial is raised before use, so the first record gets launch time 1, the second 2, and
        // so on.
        this.serial = this.serial + 1;
        record.setLaunchTime (this.serial);
        this.records.add (record);
    }

    // True if some record has exactly the two stations s and t as its stops, in that order.

    public boolean containsPair (Station s, Station t) {
        boolean result = false;
        for (int i = 0; i < this.records.size (); i++) {
            Voyage voyage = (Voyage) this.records.get (i);
            // Only two-stop voyages can match; stations are compared by their owners' ids using
            // equals.
            if (voyage.getStops ().size () == 2) {
                if (((Station) voyage.getStops ().get (0)).getOwner ().getId ().equals (s.getOwner ().getId ())) {
                    if (((Station) voyage.getStops ().get (1)).getOwner ().getId ().equals (t.getOwner ().getId ())) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    public int getSplitOne () {
        return this.splitOne;
    }

    public int getIncome () { return this.splitOne; }

    public int getSplitThree () {
        return this.splitThree;
    }

    public int getSplitTwo () {
        return this.splitTwo;
    }

    public int getExpense () { return this.splitTwo; }

    public int getSplitFour () {
        return this.splitFour;
    }

    public LogEntry getOwner () {
        return this.owner;
    }

    public LogEntry getInfo () { return this.owner; }

    public int getPosition () {
        return this.position;
    }

    public int getCount () {
        return this.count;
    }

    public int getTotal () {
        return this.total;
    }

    public ArrayList getPenalties () {
        return this.penalties;
    }

    public ArrayList getEvents () {
        return this.events;
    }

    public ArrayList getRecords () {
        return this.records;
    }

    /**
     * Needs at least two spans, else 0; e.g. spans (0,10) then (10,25) give 25 - 10 = 15, the gap
     * between their end values. Because spans are not parcelled, a restored Session returns 0
     * until two spans are added.
     */
    public int getLastGap () {
        int result = 0;
        if (this.splits.size () > 1) {
            Span last = (Span) this.splits.get (this.splits.size () - 1);
            Span penultimate = (Span) this.splits.get (this.splits.size () - 2);
            result = last.getEnd () - penultimate.getEnd ();
        }
        return result;
    }

    public void setSplitOne (int splitOne) {
        this.splitOne = splitOne;
    }

    public String toString () {
        // Shows owner label, round, stage, total and count, e.g. label/2>3/10>4; throws when owner
        // is null.
        return this.owner.getLabel () + "/" + this.round + ">" + this.stage + "/" + this.total + ">" + this.count;
    }

    public void setSplitThree (int splitThree) {
        this.splitThree = splitThree;
    }

    public void setSplitTwo (int splitTwo) {
        this.splitTwo = splitTwo;
    }

    public void setSplitFour (int splitFour) {
        this.splitFour = splitFour;
    }

    public void writeToParcel (Parcel parcel, int flags) {
        // Exceptions are swallowed, so a failed write can leave a partial Parcel; round and stage
        // go last, after the lists, and the reader must do the same.
        try {
            parcel.writeParcelable (this.owner, flags);
            parcel.writeLong (this.serial);
            parcel.writeInt (this.position);
            parcel.writeInt (this.total);
            parcel.writeInt (this.count);
            parcel.writeTypedList (this.records);
            parcel.writeTypedList (this.events);
            parcel.writeTypedList (this.penalties);
            parcel.writeTypedList (this.entrants);
            parcel.writeInt (this.round);
            parcel.writeInt (this.stage);
        } catch (Exception e) { }
    }

    public void setStage (int stage) {
        this.stage = stage;
    }

    public void setRound (int round) {
        this.round = round;
    }

    public void setPosition (int position) {
        this.position = position;
    }

    public final transient static Creator < Session > CREATOR = new Creator < Session > () {

        public Session createFromParcel (Parcel parcel) {
            return new Session (parcel);
        }

        public Session [] newArray (int l) {
            return new Session [l];
        }

    };

    /**
     * serial and the split values start at zero; count and total keep their default 0 until set.
     */
    public Session (LogEntry owner, int position, int count, int total) {
        this.owner = owner;
        this.serial = 0L;
        this.position = position;
        this.round = count;
        this.stage = total;
        this.splitOne = 0;
        this.splitTwo = 0;
        this.splitThree = 0;
        this.splitFour = 0;
    }

    private Session (Parcel parcel) {
        // Each list is replaced and refilled with its own CREATOR; any exception stops reading and
        // leaves the remaining fields at their defaults.
        try {
            this.owner = parcel.readParcelable (LogEntry.class.getClassLoader ());
            this.serial = parcel.readLong ();
            this.position = parcel.readInt ();
            this.total = parcel.readInt ();
            this.count = parcel.readInt ();
            this.records = new ArrayList ();
            parcel.readTypedList (this.records, Voyage.CREATOR);
            this.events = new ArrayList ();
            parcel.readTypedList (this.events, Shipment.CREATOR);
            this.penalties = new ArrayList ();
            parcel.readTypedList (this.penalties, Waypoint.CREATOR);
            this.entrants = new ArrayList ();
            parcel.readTypedList (this.entrants, Leg.CREATOR);
            this.round = parcel.readInt ();
            this.stage = parcel.readInt ();
        } catch (Exception e) { }
    }

}

// end of file
