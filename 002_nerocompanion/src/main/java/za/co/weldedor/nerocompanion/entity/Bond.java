package za.co.weldedor.nerocompanion.entity;

import za.co.weldedor.nerocompanion.bond.BondLevels;

/** Bond-point → level progression. The thresholds live in {@link BondLevels};
 *  these stay as the entity-side entry points. */
public final class Bond {
	private Bond() {}

	/** Points still needed for the next level. */
	public static int pointsToNext(int points) {
		// Both methods forward unchanged, so threshold changes belong in BondLevels.
		return BondLevels.pointsToNext(points);
	}

	/** The level earned with the given points. */
	public static int level(int points) {
		return BondLevels.level(points);
	}
}
