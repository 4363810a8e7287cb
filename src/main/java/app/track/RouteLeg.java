/*
 * A leg between two named endpoints with a mutable distance and an item list; getItems returns the
 * live list, and setItems swaps in the caller's list.
 */
package app.track;

import java.util.ArrayList;

public class RouteLeg {
private String from;
private String to;
private double distance;
private ArrayList items = new ArrayList();

public RouteLeg(String f, String t, double d) {
	from = f;
	to = t;
	distance = d;
	}

public double getDistance() {
	return distance;
	}

public ArrayList getItems() {
	return items;
	}

public void setDistance(double s) {
	distance = s;
	}

public void setItems(ArrayList s) {
	items = s;
	}

public String toString() {
	return from + " > " + to + " :" + distance;
	}

}
