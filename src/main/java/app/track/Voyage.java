/*
 * A voyage through an ordered list of stations, carrying times, speed, diplomatic state, cargo,
 * crew and priority, and made parcelable so it can be passed between Android components. Stops are
 * appended with addStop. The start time, end time, launch time, speed and crew can all be changed
 * after construction.
 */
package app.track;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Voyage implements Parcelable {
private ArrayList stops = new ArrayList();
private long startTime;
private long endTime;
private long launchTime;
private int speed;
private DiplomaticState state;
private int cargo;
private int crew;
private int priority;

public static int fastSpeed = 1;
public static int slowSpeed = 2;
public static int normalSpeed = 1;
public static int maxSpeed = 10;
public static int maxRoutes;


public void addStop(Station s) {
	stops.add(s);
	}

public ArrayList getStops() {
	return stops;
	}

@Override
public int describeContents() {
	return 0;
	}

public DiplomaticState getState() {
	return state;
	}

public long getStartTime() {
	return startTime;
	}

public long getEndTime() {
	return endTime;
	}

public int getSpeed() {
	return speed;
	}

public int getCrew() {
	return crew;
	}

public int getPriority() {
	return priority;
	}
	
public void setStartTime(long t) {
	startTime = t;
	}
	
public void setEndTime(long t) {
	endTime = t;
	}

public void setLaunchTime(long t) {
	launchTime = t;
	}

public void setSpeed(int s) {
	speed = s;
	}

public void setCrew(int s) {
	crew = s;
	}

@Override
public String toString() {
	// Naming the first and last stops needs at least two stops; with 0 or 1 the method returns
	// "empty". The state must be non-null here and in writeToParcel.
	if (stops.size() > 1) {
		return ((Station)stops.get(0)).getInfo().getName() + ">" + ((Station) stops.get(stops.size() - 1)).getInfo().getName() + "-" + state.toString();
		} else {
		return "empty";
			}
	}

@Override
public void writeToParcel(Parcel p, int flags) {
	// The field order here must match the Parcel constructor exactly, and the state travels as its
	// integer code.
	p.writeLong(launchTime);
	p.writeTypedList(stops);
	p.writeInt(speed);
	p.writeInt(state.getCode());
	p.writeLong(startTime);
	p.writeLong(endTime);
	p.writeInt(cargo);
	p.writeInt(crew);
	p.writeInt(priority);
	}

public Voyage(long l, int s, DiplomaticState c, long d, int b, int cr, int p) {
	launchTime = l;
	speed = s;
	state = c;
	startTime = d;
	// A new voyage has no end time until setEndTime is called.
	endTime = 0;
	cargo = b;
	crew = cr;
	priority = p;
	}

private Voyage(Parcel p) {
	// If any read throws, the exception is swallowed and the remaining fields keep their defaults,
	// such as 0 or an empty stops list.
	try {
		launchTime = p.readLong();
		stops = new ArrayList();
		p.readTypedList(stops, Station.CREATOR);
		speed = p.readInt();  
		// An unknown code gives a null state.
		state = DiplomaticState.fromCode(p.readInt());  
		startTime = p.readLong();
		endTime = p.readLong();
		cargo = p.readInt();
		crew = p.readInt();
		priority = p.readInt();
		} catch (Exception ex) {
		}

	}

public static final Parcelable.Creator<Voyage> CREATOR = new Parcelable.Creator<Voyage>() {
	// This simply calls our new constructor (typically private) and passes along the unmarshalled `Parcel`, and then returns the new object!
		@Override
		public Voyage createFromParcel(Parcel i) {
			return new Voyage(i);
		}

		// We just need to copy this and change the type to match our class.
		@Override
		public Voyage[] newArray(int size) {
			return new Voyage[size];
		}
	};
}
