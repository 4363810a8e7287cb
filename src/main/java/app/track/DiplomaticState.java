/*
 * Diplomatic states with fixed integer codes, written to parcels through getCode and read back
 * through fromCode; the codes jump from 9 to 50, 100 and 200.
 */
package app.track;

public enum DiplomaticState {
	dsNeutralAnonymous(0),
	dsNeutralSet(1),
	dsPropositionPact(2),
	dsPact(3),
	dsPropositionPeace(4),
	dsPeace(5),
	dsPropositionAlliance(6),
	dsAlliance(7),
	dsDeclarationWar(8),
	dsWar(9),
	dsNeutralSeaBasic(50),
	dsNeutralSeaWithPort(51),
	dsNeutralSeaWithoutPort(52),
	dsSelfA(100),
	dsSelfB(101),
	dsAll(200),
	;
	
	
private int code;

/**
 * Scans every state in turn; an unknown code such as 10 returns null.
 */
public static DiplomaticState fromCode(int c) {
	for (DiplomaticState l : DiplomaticState.values()) {
		if (l.getCode() == c) {
			return l;
			}
		}
	return null;
	}

public int getCode() {
	return code;
	}

public String toString() {
	return app.util.ImageUtils.formatInt(code);
	}

DiplomaticState(int c) {
	code = c;
	}


}
