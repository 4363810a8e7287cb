/*
 * Sorts itineraries by diplomatic state into separate lists for side 1 and side 2, for the one
 * turn given to the constructor. addEntry picks the list. The two getters return the live
 * second-side lists for neutral anonymous and neutral set, and toString shows the formatted turn.
 */
package app.track;

import java.util.ArrayList;

public class DiplomacyTable {
private long turn;
private ArrayList firstAnonymous = new ArrayList();
private ArrayList firstNeutralSet = new ArrayList();
private ArrayList firstPact = new ArrayList();
private ArrayList firstPeace = new ArrayList();
private ArrayList firstAlliance = new ArrayList();
private ArrayList firstWar = new ArrayList();
private ArrayList firstNeutralSea = new ArrayList();
private ArrayList secondAnonymous = new ArrayList();
private ArrayList secondNeutralSet = new ArrayList();
private ArrayList secondPact = new ArrayList();
private ArrayList secondPeace = new ArrayList();
private ArrayList secondAlliance = new ArrayList();
private ArrayList secondWar = new ArrayList();

/**
 * Any side other than 1 or 2 is dropped silently, as is any state without a list here: the
 * proposition states, dsDeclarationWar, the port sea states, the self states and dsAll. For
 * example, (dsPeace, it, 1) goes to firstPeace, and (dsPeace, it, 3) goes nowhere.
 */
public void addEntry(DiplomaticState ds, Itinerary itin, int side) {
	if (side == 1) {
		if (ds == DiplomaticState.dsNeutralAnonymous) {
			firstAnonymous.add(itin);
			} else
			if (ds == DiplomaticState.dsNeutralSet) {
				firstNeutralSet.add(itin);
				} else
				if (ds == DiplomaticState.dsPact) {
					firstPact.add(itin);
					} else
					if (ds == DiplomaticState.dsPeace) {
						firstPeace.add(itin);
						} else
						if (ds == DiplomaticState.dsAlliance) {
							firstAlliance.add(itin);
							} else
							if (ds == DiplomaticState.dsWar) {
								firstWar.add(itin);
								} else
								if (ds == DiplomaticState.dsNeutralSeaBasic) {
									firstNeutralSea.add(itin);
									}
		} else
		if (side == 2) {
			if (ds == DiplomaticState.dsNeutralAnonymous) {
				secondAnonymous.add(itin);
				} else
				if (ds == DiplomaticState.dsNeutralSet) {
					secondNeutralSet.add(itin);
					} else
					if (ds == DiplomaticState.dsPact) {
						secondPact.add(itin);
						} else
						if (ds == DiplomaticState.dsPeace) {
							secondPeace.add(itin);
							} else
							if (ds == DiplomaticState.dsAlliance) {
								secondAlliance.add(itin);
								} else
								if (ds == DiplomaticState.dsWar) {
									secondWar.add(itin);
									}
			}
	}

public DiplomacyTable(long d) {
	turn = d;
	}

public ArrayList getSecondAnonymous() {
	return secondAnonymous;
	}

public ArrayList getSecondNeutralSet() {
	return secondNeutralSet;
	}

@Override
public String toString() {
	return app.util.ImageUtils.formatLong(turn);
	}
}
