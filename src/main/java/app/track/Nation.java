package app.track;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.TreeMap;

import app.catalog.Catalog;

public class Nation implements Parcelable {
private Catalog catalog = new Catalog();
private ArrayList items = new ArrayList();
private ArrayList events = new ArrayList();
private long foundedYear;
private TreeMap index = new TreeMap();
private int population;
private int level;

/**
 * Returns the catalog itself, so changes made through it show up in toString.
 */
public Catalog getCatalog() {
	return catalog;
	}

public int getPopulation() {
	return population;
	}

@Override
public int describeContents() {
	return 0;
	}

public long getFoundedYear() {
	return foundedYear;
	}

@Override
public String toString() {
	// Shows the number of catalog entries, not the population.
	return app.util.ImageUtils.formatInt(catalog.getEntries().size());
	}

@Override
public void writeToParcel(Parcel p, int flags) {

	}
	
/**
 * Only population, year and level are set. The catalog, items, events and index begin empty.
 */
public Nation(int p, long f, int l) {
	population = p;
	foundedYear = f;
	level = l;
	}

private Nation(Parcel p) {
	}

public static final Parcelable.Creator<Nation> CREATOR = new Parcelable.Creator<Nation>() {
	// This simply calls our new constructor (typically private) and passes along the unmarshalled `Parcel`, and then returns the new object!
		@Override
		public Nation createFromParcel(Parcel i) {
			return new Nation(i);
		}

		// We just need to copy this and change the type to match our class.
		@Override
		public Nation[] newArray(int size) {
			return new Nation[size];
		}
	};
}
