package app.track;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A plain value holder that can be passed between Android components as a Parcel.
 */
public class LogEntry implements Parcelable {
private long timestamp;
private String label;
private String detail;
private int kind;
private String note;

public int getKind() {
	return kind;
	}

public int getIconKind() { return kind; }

public long getTimestamp() {
	return timestamp;
	}   

public long getId() { return timestamp; }

public long getGroupCode() { return timestamp; }

@Override
public int describeContents() {
	return 0;
	}

public String getLabel() {
	return label;
	}

public String getCode() { return label; }

public String getNote() {
	return note;
	}

public String getIconFile() { return note; }

public String getDetail() {
	return detail;
	}

public String getName() { return detail; }

@Override
public String toString() {
	// Only the label is returned, so an entry built with a null label prints as null.
	return label;
	}

@Override
public void writeToParcel(Parcel p, int flags) {
	// Write order must match the reads in the Parcel constructor. Parcel values carry no names, so
	// swapping two fields shifts every later one.
	p.writeLong(timestamp);
	p.writeString(label);
	p.writeString(detail);
	p.writeInt(kind);
	p.writeString(note);
	}

public LogEntry(long time, String l, String d, int k, String n) {
	timestamp = time;
	label = l;
	detail = d;
	kind = k;
	note = n;
	}

private LogEntry(Parcel p) {
	// Reads in the order writeToParcel writes: timestamp, label, detail, kind, note.
	timestamp = p.readLong();
	label = p.readString();
	detail = p.readString();
	kind = p.readInt();
	note = p.readString();
	}

public static final Parcelable.Creator<LogEntry> CREATOR = new Parcelable.Creator<LogEntry>() {
	// This simply calls our new constructor (typically private) and passes along the unmarshalled `Parcel`, and then returns the new object!
		@Override
		public LogEntry createFromParcel(Parcel i) {
			return new LogEntry(i);
		}

		// We just need to copy this and change the type to match our class.
		@Override
		public LogEntry[] newArray(int size) {
			return new LogEntry[size];
		}
	};
}
