package app.track;

import android.os.Parcel;
import android.os.Parcelable;

public class Leg implements Parcelable {
private Harbor harbor;
private int arrivalTurn;
private int departureTurn;
private DiplomaticState state;

public Harbor getHarbor() {
	return harbor;
	}  

@Override
public int describeContents() {
	return 0;
	}

@Override
public String toString() {
	// The harbor's short name and the state's code text, joined by "^".
	return harbor.getInfo().getShortName() + "^" + state;
	}

@Override
public void writeToParcel(Parcel p, int flags) {
	p.writeParcelable(harbor, flags);
	p.writeInt(arrivalTurn);
	p.writeInt(departureTurn);
	// The state travels as its integer code, so it must not be null here.
	p.writeInt(state.getCode());
	}

public Leg(Harbor h, int a, int d, DiplomaticState s) {
	harbor = h;
	arrivalTurn = a;
	departureTurn = d;
	state = s;
	}

private Leg(Parcel p) {
	try {
		harbor = p.readParcelable(Harbor.class.getClassLoader());
		arrivalTurn = p.readInt();
		departureTurn = p.readInt();
		// fromCode gives null for a code with no matching constant, which leaves state null.
		state = DiplomaticState.fromCode(p.readInt());
		} catch (Exception ex) {
		}

	}

public static final Parcelable.Creator<Leg> CREATOR = new Parcelable.Creator<Leg>() {
	// This simply calls our new constructor (typically private) and passes along the unmarshalled `Parcel`, and then returns the new object!
		@Override
		public Leg createFromParcel(Parcel i) {
			return new Leg(i);
		}

		// We just need to copy this and change the type to match our class.
		@Override
		public Leg[] newArray(int size) {
			return new Leg[size];
		}
	};
}
