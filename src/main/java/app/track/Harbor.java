/*
 * A Station subtype that adds no fields, only its own Parcel constructor and CREATOR.
 */
package app.track;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A station that legs arrive at. It has its own CREATOR, so a parcelled Harbor is read back as a
 * Harbor.
 */
public class Harbor extends Station {

    public Harbor(String id, String name, String shortName) {
        super(id, name, shortName);
    }

    private Harbor(Parcel p) {
        // All reading is left to Station's Parcel constructor; Harbor writes nothing extra, so the
        // two stay in step.
        super(p);
    }

    public static final Parcelable.Creator<Harbor> CREATOR = new Parcelable.Creator<Harbor>() {
        @Override
        public Harbor createFromParcel(Parcel i) {
            return new Harbor(i);
        }

        @Override
        public Harbor[] newArray(int size) {
            return new Harbor[size];
        }
    };
}
