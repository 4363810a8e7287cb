package app.track;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A load and a capacity for one station.
 */
public class Shipment implements Parcelable {
private int load;
private int capacity;
private Station station;

public int getLoad() {
	return load;
	}

public int getCapacity() {
	return capacity;
	}

@Override
public int describeContents() {
	return 0;
	}

public Station getStation() {
	return station;
	}

@Override
public String toString() {
	// Station name and load, joined by "^". Needs a non-null station.
	return station.getInfo().getName() + "^" + load;
	}

@Override
public void writeToParcel(Parcel p, int flags) {
	// Station, load, capacity. The Parcel constructor reads in this same order.
	p.writeParcelable(station, flags);
	p.writeInt(load);
	p.writeInt(capacity);
	}

public Shipment(Station s, int l, int c) {
	station = s;
	load = l;
	capacity = c;
	}

private Shipment(Parcel p) {
	try {
		// If this throws, load and capacity stay at zero.
		station = p.readParcelable(Harbor.class.getClassLoader());
		load = p.readInt();
		capacity = p.readInt();
		} catch (Exception ex) {
		}

	}

public static final Parcelable.Creator<Shipment> CREATOR = new Parcelable.Creator<Shipment>() {
	// This simply calls our new constructor (typically private) and passes along the unmarshalled `Parcel`, and then returns the new object!
		@Override
		public Shipment createFromParcel(Parcel i) {
			return new Shipment(i);
		}

		// We just need to copy this and change the type to match our class.
		@Override
		public Shipment[] newArray(int size) {
			return new Shipment[size];
		}
	};
}
