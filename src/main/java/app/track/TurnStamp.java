package app.track;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A turn number paired with a long stamp.
 */
public class TurnStamp implements Parcelable {
private int turn;
private long stamp;

public int getTurn() {
	return turn;
	}
	
@Override
public int describeContents() {
	return 0;
	}

@Override
public String toString() {
	// Only the turn is shown. The stamp never appears in the text.
	return app.util.ImageUtils.formatInt(turn);
	}

@Override
public void writeToParcel(Parcel p, int flags) {
	// Turn comes first, then stamp. The reads must keep the same order and the same int/long
	// widths.
	p.writeInt(turn);
	p.writeLong(stamp);
	}

public TurnStamp(int t, long s) {
	turn = t;
	stamp = s;
	}

private TurnStamp(Parcel p) {
	try {
		turn = p.readInt();
		stamp = p.readLong();
		} catch (Exception ex) {
		}
	}

public static final Parcelable.Creator<TurnStamp> CREATOR = new Parcelable.Creator<TurnStamp>() {
	// This simply calls our new constructor (typically private) and passes along the unmarshalled `Parcel`, and then returns the new object!
		@Override
		public TurnStamp createFromParcel(Parcel i) {
			return new TurnStamp(i);
		}

		// We just need to copy this and change the type to match our class.
		@Override
		public TurnStamp[] newArray(int size) {
			return new TurnStamp[size];
		}
	};
}
