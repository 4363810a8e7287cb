package app.track;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * There is no public constructor, so instances come only from a Parcel through CREATOR.
 */
public class Waypoint implements Parcelable {
private Station station;
private int arrivalTurn;
private int departureTurn;

@Override
public int describeContents() {
	return 0;
	}

@Override
public String toString() {
	// Station name and departure turn, joined by "^". Needs a non-null station.
	return station.getInfo().getName() + "^" + departureTurn;
	}

@Override
public void writeToParcel(Parcel p, int flags) {
	// Station, arrival, departure. The Parcel constructor reads in this same order.
	p.writeParcelable(station, flags);
	p.writeInt(arrivalTurn);
	p.writeInt(departureTurn);
	}

private Waypoint(Parcel p) {
	try {
		station = p.readParcelable(Harbor.class.getClassLoader());
		arrivalTurn = p.readInt();
		departureTurn = p.readInt();
		} catch (Exception ex) {
		}

	}

public static final Parcelable.Creator<Waypoint> CREATOR = new Parcelable.Creator<Waypoint>() {
	// This simply calls our new constructor (typically private) and passes along the unmarshalled `Parcel`, and then returns the new object!
		@Override
		public Waypoint createFromParcel(Parcel i) {
			return new Waypoint(i);
		}

		// We just need to copy this and change the type to match our class.
		@Override
		public Waypoint[] newArray(int size) {
			return new Waypoint[size];
		}
	};
}
