/*
 * Wraps a stop's id, name and short name in an Info and makes the stop Parcelable: writeToParcel
 * writes the three strings and the Parcel constructor, reached through CREATOR, reads them back in
 * the same order. getInfo and getOwner return the same Info object, so the station is its own
 * owner.
 */
package app.track;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A stop of a voyage, sent in a Parcel. Its info holds the owner id and the names.
 */
public class Station implements Parcelable {

    /**
     * Id, name and short name of a station, also used as its owner.
     */
    public static class Info {

        private String id;

        private String name;

        private String shortName;

        public Info(String id, String name, String shortName) {
            this.id = id;
            this.name = name;
            this.shortName = shortName;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getShortName() {
            return shortName;
        }
    }

    private Info info;

    public Station(String id, String name, String shortName) {
        info = new Info(id, name, shortName);
    }

    protected Station(Parcel p) {
        // Java evaluates arguments left to right, so the three reads come out as id, name, short
        // name, matching writeToParcel.
        info = new Info(p.readString(), p.readString(), p.readString());
    }

    public Info getInfo() {
        return info;
    }

    /**
     * The station's info names its owner as well.
     */
    public Info getOwner() {
        return info;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        // Id, name, short name, in the order the Parcel constructor reads them.
        p.writeString(info.getId());
        p.writeString(info.getName());
        p.writeString(info.getShortName());
    }

    /**
     * Android looks this public static field up by name when unparcelling; newArray lets it build
     * typed Station arrays.
     */
    public static final Parcelable.Creator<Station> CREATOR = new Parcelable.Creator<Station>() {
        @Override
        public Station createFromParcel(Parcel i) {
            return new Station(i);
        }

        @Override
        public Station[] newArray(int size) {
            return new Station[size];
        }
    };
}
