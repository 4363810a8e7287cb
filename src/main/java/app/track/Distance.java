/*
 * Pairs a LogEntry owner with a double distance so that both can pass through a Parcel inside a
 * Lane.
 */
package app.track;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Distance from a lane to a neighbouring lane's owner, sent in a Parcel as part of a Lane.
 */
public class Distance implements Parcelable {

    private LogEntry owner;

    private double distance;

    public Distance(LogEntry owner, double distance) {
        this.owner = owner;
        this.distance = distance;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return owner + "=" + distance;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        // Owner first, then the distance, as the Parcel constructor reads them.
        p.writeParcelable(owner, flags);
        p.writeDouble(distance);
    }

    private Distance(Parcel p) {
        // The owner was written with writeParcelable, so it is read back with LogEntry's class
        // loader, which lets the parcel rebuild its class.
        owner = p.readParcelable(LogEntry.class.getClassLoader());
        distance = p.readDouble();
    }

    public static final Parcelable.Creator<Distance> CREATOR = new Parcelable.Creator<Distance>() {
        @Override
        public Distance createFromParcel(Parcel i) {
            return new Distance(i);
        }

        @Override
        public Distance[] newArray(int size) {
            return new Distance[size];
        }
    };
}
