package app.track;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * An origin station followed by the legs added after it.
 */
public class Itinerary implements Parcelable {
private Station origin;
private ArrayList legs = new ArrayList();

public void addLeg(Station s) {
	legs.add(s);
	}

public ArrayList getLegs() {
	return legs;
	}

@Override
public int describeContents() {
	return 0;
	}

public Station getOrigin() {
	return origin;
	}

@Override
public String toString() {
	// Needs a non-null origin, otherwise this throws.
	return origin.getInfo().getName();
	}

@Override
public void writeToParcel(Parcel p, int flags) {
	p.writeParcelable(origin, flags);
	// Read back with Station.CREATOR, so every element must be a Station.
	p.writeTypedList(legs);
	}

public Itinerary(Station o) {
	origin = o;
	}

/**
 * Origin is read first, then legs. An exception part way leaves the remaining fields at their
 * initial values.
 */
private Itinerary(Parcel p) {
	try {
		origin = p.readParcelable(Harbor.class.getClassLoader());
		legs = new ArrayList();
		p.readTypedList(legs, Station.CREATOR);
		} catch (Exception ex) {
		}
	}

public static final Parcelable.Creator<Itinerary> CREATOR = new Parcelable.Creator<Itinerary>() {
	// This simply calls our new constructor (typically private) and passes along the unmarshalled `Parcel`, and then returns the new object!
		@Override
		public Itinerary createFromParcel(Parcel i) {
			return new Itinerary(i);
		}

		// We just need to copy this and change the type to match our class.
		@Override
		public Itinerary[] newArray(int size) {
			return new Itinerary[size];
		}
	};
}
