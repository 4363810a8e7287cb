package app.track;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Position, size, scale and offset floats, plus a visibility flag.
 */
public class PointRecord implements Parcelable {
/**
 * Fields are package-private, so other classes in app.track can set them directly.
 */
boolean visible = false;

float x;
float y;
float width;
float height;
float scaleX;
float scaleY;
float offsetX;
float offsetY;

public float getY() {
	return y;
	}

public float getScaleY() {
	return scaleY;
	}
	

@Override
public int describeContents() {
	return 0;
	}

@Override
public String toString() {
	return "MapPointRecord";
	}

@Override
public void writeToParcel(Parcel p, int flags) {
	// The boolean travels as 1 or 0, and the reader treats only 1 as true.
	p.writeInt(visible ? 1 : 0);
	// Eight floats follow the flag. Their order must match the Parcel constructor exactly.
	p.writeFloat(x);
	p.writeFloat(y);
	p.writeFloat(width);
	p.writeFloat(height);
	p.writeFloat(scaleX);
	p.writeFloat(scaleY);
	p.writeFloat(offsetX);
	p.writeFloat(offsetY);
	}

/**
 * visible is not a parameter, so records built here always start not visible.
 */
public PointRecord(float x1,float y1,float w, float h, float sx, float sy, float ox, float oy) {
	x = x1;
	y = y1;
	width = w;
	height = h;
	scaleX = sx;
	scaleY = sy;
	offsetX = ox;
	offsetY = oy;
	}

private PointRecord(Parcel p) {
		visible = (p.readInt() == 1);
		x = p.readFloat();
		y = p.readFloat();
		width = p.readFloat();
		height = p.readFloat();
		scaleX = p.readFloat();
		scaleY = p.readFloat();
		offsetX = p.readFloat();
		offsetY = p.readFloat();

	}

public static final Parcelable.Creator<PointRecord> CREATOR = new Parcelable.Creator<PointRecord>() {
	// This simply calls our new constructor (typically private) and passes along the unmarshalled `Parcel`, and then returns the new object!
		@Override
		public PointRecord createFromParcel(Parcel i) {
			return new PointRecord(i);
		}

		// We just need to copy this and change the type to match our class.
		@Override
		public PointRecord[] newArray(int size) {
			return new PointRecord[size];
		}
	};
}
