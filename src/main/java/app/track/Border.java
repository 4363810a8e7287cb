package app.track;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A list of BorderPoint values sent as one Parcel.
 */
public class Border implements Parcelable {
public ArrayList<BorderPoint> points;

@Override
public int describeContents() {
	return 0;
	}

@Override
public String toString() {
	return "MapBorder";
	}

@Override
public void writeToParcel(Parcel p, int flags) {
	// points must be non-null, and every element must be a BorderPoint, because it is read back
	// with BorderPoint.CREATOR.
	p.writeTypedList(points);
	}

/**
 * Keeps the given list itself, so later changes to it show up here.
 */
public Border(ArrayList<BorderPoint> p) {
	points = p;
	}

private Border(Parcel p) {
		points = new ArrayList<BorderPoint>();
		p.readTypedList(points, BorderPoint.CREATOR);

	}

public static final Parcelable.Creator<Border> CREATOR = new Parcelable.Creator<Border>() {
	// This simply calls our new constructor (typically private) and passes along the unmarshalled `Parcel`, and then returns the new object!
		@Override
		public Border createFromParcel(Parcel i) {
			return new Border(i);
		}

		// We just need to copy this and change the type to match our class.
		@Override
		public Border[] newArray(int size) {
			return new Border[size];
		}
	};
}
