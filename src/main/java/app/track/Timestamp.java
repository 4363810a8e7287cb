/*
 * Pairs a millisecond value with an integer sequence number and carries them across Android
 * Parcels. The only constructor reads from a Parcel, so instances come from CREATOR, and toString
 * formats just the time through ImageUtils.formatTime.
 */
package app.track;

import android.os.Parcel;
import android.os.Parcelable;

import util.ImageUtils;

// Parcelable timestamp with a sequence number
public class Timestamp implements Parcelable {

    private long timeMillis;

    private int sequence;

    // Accessors

    public int getSequence () {
        return this.sequence;
    }

    public long getTimeMillis () {
        return this.timeMillis;
    }

    public int describeContents () {
        return 0;
    }

    public String toString () {
        return ImageUtils.formatTime (this.timeMillis);
    }

    public void writeToParcel (Parcel parcel, int flags) {
        // Written as time, then sequence; the Parcel constructor reads in that same order.
        parcel.writeLong (this.timeMillis);
        parcel.writeInt (this.sequence);
    }

    // Parcellation

    public final transient static Creator < Timestamp > CREATOR = new Creator < Timestamp > () {

        public Timestamp createFromParcel (Parcel parcel) {
            return new Timestamp (parcel);
        }

        public Timestamp [] newArray (int l) {
            return new Timestamp [l];
        }

    };

    // Constructors

    private Timestamp (Parcel parcel) {
        // Read failures are swallowed, leaving the fields at zero.
        try {
            this.timeMillis = parcel.readLong ();
            this.sequence = parcel.readInt ();
        } catch (Exception e) { }

    }

}

// end of file
