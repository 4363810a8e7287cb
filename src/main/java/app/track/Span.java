package app.track;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A pair of ints, start and end.
 */
public class Span implements Parcelable {
private int start;
private int end;

public int getEnd() {
	return end;
	}
	
@Override
public int describeContents() {
	return 0;
	}

@Override
public String toString() {
	// For example, Span(3, 7) gives ">3-7".
	return ">" + start + "-" + end;
	}

@Override
public void writeToParcel(Parcel p, int flags) {
	// Start comes first, then end. The Parcel constructor reads in this same order.
	p.writeInt(start);
	p.writeInt(end);
	}

public Span(int s, int e) {
	start = s;
	end = e;
	}

private Span(Parcel p) {
	try {
		start = p.readInt();
		end = p.readInt();
		} catch (Exception ex) {
		}
	}

public static final Parcelable.Creator<Span> CREATOR = new Parcelable.Creator<Span>() {
	// This simply calls our new constructor (typically private) and passes along the unmarshalled `Parcel`, and then returns the new object!
		@Override
		public Span createFromParcel(Parcel i) {
			return new Span(i);
		}

		// We just need to copy this and change the type to match our class.
		@Override
		public Span[] newArray(int size) {
			return new Span[size];
		}
	};
}
