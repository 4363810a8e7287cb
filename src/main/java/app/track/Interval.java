/*
 * Holds a span between two millisecond values, a DiplomaticState and an integer index, and carries
 * them across Android Parcels. writeToParcel and the private Parcel constructor must keep the same
 * field order (start, end, state code, index), or a restored Interval gets shifted values.
 */
package app.track;

import android.os.Parcel;
import android.os.Parcelable;

import util.ImageUtils;

// Time span with a state and an index

public class Interval implements Parcelable {

    private long startMillis;

    private long endMillis;

    private DiplomaticState type;

    private int index;

    public DiplomaticState getType () {
        return this.type;
    }

    /**
     * Same value as getType; both names read the one type field.
     */
    public DiplomaticState getState () { return this.type; }

    public int getIndex () {
        return this.index;
    }

    /**
     * Returns the index, not the state's code; the state's code is used only when parcelling.
     */
    public int getCode () { return this.index; }

    public int describeContents () {
        return 0;
    }

    public long getStartMillis () {
        return this.startMillis;
    }

    public long getEndMillis () {
        return this.endMillis;
    }

    public void setType (DiplomaticState type) {
        this.type = type;
    }

    public void setIndex (int index) {
        this.index = index;
    }

    public String toString () {
        return ImageUtils.formatTime (this.startMillis) + "-" + ImageUtils.formatTime (this.endMillis);
    }

    public void writeToParcel (Parcel parcel, int flags) {
        parcel.writeLong (this.startMillis);
        parcel.writeLong (this.endMillis);
        // The state travels as its integer code, so type must be non-null here or the call throws;
        // DiplomaticState.fromCode turns the code back on read.
        parcel.writeInt (this.type.getCode ());
        parcel.writeInt (this.index);
    }

    public final transient static Creator < Interval > CREATOR = new Creator < Interval > () {

        public Interval createFromParcel (Parcel parcel) {
            return new Interval (parcel);
        }

        public Interval [] newArray (int l) {
            return new Interval [l];
        }

    };

    public Interval (long startMillis, long endMillis, DiplomaticState type, int index) {
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.type = type;
        this.index = index;
    }

    private Interval (Parcel parcel) {
        // Any read failure is swallowed, leaving the fields not yet read at their defaults, zero
        // or null.
        try {
            this.startMillis = parcel.readLong ();
            this.endMillis = parcel.readLong ();
            this.type = DiplomaticState.fromCode (parcel.readInt ());
            this.index = parcel.readInt ();
        } catch (Exception e) { }
    }

}

// end of file
