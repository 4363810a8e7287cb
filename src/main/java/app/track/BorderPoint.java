/*
 * A map point that keeps its map coordinates beside the inherited screen x/y, and can travel
 * through a Parcel as four floats. Both constructors set the inherited width and height to 0.
 */
package app.track;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A point of a border. baseX/baseY hold the map coordinates; x/y hold the screen coordinates that
 * MapProjection computes from them on every frame.
 */
public class BorderPoint extends Bounds implements Parcelable {

    public float baseX;

    public float baseY;

    /**
     * Both the screen and the map coordinates start at the given values.
     */
    public BorderPoint(float x, float y) {
        // A point has no size, so only the position part of Bounds is used.
        super(0f, 0f, x, y);
        baseX = x;
        baseY = y;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Returns fixed text, not the coordinates.
        return "MapBorderPoint";
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        // The Parcel constructor reads the four floats in this order.
        p.writeFloat(x);
        p.writeFloat(y);
        p.writeFloat(baseX);
        p.writeFloat(baseY);
    }

    private BorderPoint(Parcel p) {
        // Width and height are not parcelled; they start at 0 here, as in the public constructor,
        // and the four floats then overwrite the position.
        super(0f, 0f, 0f, 0f);
        x = p.readFloat();
        y = p.readFloat();
        baseX = p.readFloat();
        baseY = p.readFloat();
    }

    public static final Parcelable.Creator<BorderPoint> CREATOR = new Parcelable.Creator<BorderPoint>() {
        @Override
        public BorderPoint createFromParcel(Parcel i) {
            return new BorderPoint(i);
        }

        @Override
        public BorderPoint[] newArray(int size) {
            return new BorderPoint[size];
        }
    };
}
