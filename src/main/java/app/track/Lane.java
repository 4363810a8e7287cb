/*
 * Describes a lane tied to a LogEntry owner: a kind, a packed color int, an icon resource id, two
 * code strings and a list of Distance items. Instances are built from a color string, or rebuilt
 * from a Parcel, and toString shows the owner's label. Write and read must keep one order: owner,
 * kind, color, icon, neighborCodes, capitalKey, then the typed item list.
 */
package app.track;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

// Lane of items belonging to a log entry

public class Lane implements Parcelable {

    private LogEntry owner;

    private int kind;

    private int color;

    private int iconResource;

    private String neighborCodes;

    private String capitalKey;

    /**
     * Raw list of Distance objects; getItems returns this same list, so changes made through it
     * show here.
     */
    private ArrayList items = new ArrayList (); // List[Distance]

    public ArrayList getItems () {
        return this.items;
    }

    public LogEntry getOwner () {
        return this.owner;
    }

    public LogEntry getInfo () { return this.owner; }

    public int describeContents () {
        return 0;
    }

    public int getColor () {
        return this.color;
    }

    public int getIconResource () { return this.iconResource; }

    public int getKind () {
        return this.kind;
    }

    public int getType () { return this.kind; }

    public String getNeighborCodes () {
        return this.neighborCodes;
    }

    public String getCapitalKey () {
        return this.capitalKey;
    }

    public String toString () {
        // Throws NullPointerException when owner is null, for example after a failed Parcel read.
        return this.owner.getLabel ();
    }

    public void writeToParcel (Parcel parcel, int flags) {
        parcel.writeParcelable (this.owner, flags);
        parcel.writeInt (this.kind);
        parcel.writeInt (this.color);
        parcel.writeInt (this.iconResource);
        parcel.writeString (this.neighborCodes);
        parcel.writeString (this.capitalKey);
        parcel.writeTypedList (this.items);
    }

    public final transient static Creator < Lane > CREATOR = new Creator < Lane > () {

        public Lane createFromParcel (Parcel parcel) {
            return new Lane (parcel);
        }

        public Lane [] newArray (int l) {
            return new Lane [l];
        }

    };

    public Lane (LogEntry owner, int kind, String color, int iconResource, String neighborCodes, String capitalKey) {
        this.owner = owner;
        this.kind = kind;
        // An empty string gives color 0, which is fully transparent in Android's packed form;
        // anything else goes through Color.parseColor, which throws IllegalArgumentException for
        // an unknown color, and a null string throws NullPointerException.
        this.color = !color.equals ("") ? Color.parseColor (color) : 0;
        this.iconResource = iconResource;
        this.neighborCodes = neighborCodes;
        this.capitalKey = capitalKey;
    }

    private Lane (Parcel parcel) {
        // Exceptions here are swallowed, so a failure stops reading and leaves the later fields at
        // their defaults.
        try {
            // The class loader is passed so that the nested LogEntry can be found while
            // unparcelling.
            this.owner = parcel.readParcelable (LogEntry.class.getClassLoader());
            this.kind = parcel.readInt ();
            this.color = parcel.readInt ();
            this.iconResource = parcel.readInt ();
            this.neighborCodes = parcel.readString ();
            this.capitalKey = parcel.readString ();
            this.items = new ArrayList ();
            parcel.readTypedList (this.items, Distance.CREATOR);
        } catch (Exception e) { }
    }

}

// end of file
