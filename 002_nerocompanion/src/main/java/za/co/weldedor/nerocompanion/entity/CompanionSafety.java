package za.co.weldedor.nerocompanion.entity;

/**
 * Hazards a companion shrugs off, decided by what the hazard is and whether
 * the companion is sleeping.
 */
public final class CompanionSafety {
	/**
	 * The damage kinds companion safety distinguishes.
	 */
	public enum Hazard {
		DROWNING,
		IN_WALL,
		FALL,
		FIRE,
		CONTACT,
		OTHER       // anything not modelled — never immune
	}

	private CompanionSafety() {}

	/**
	 * Whether a companion ignores {@code hazard}: drowning, in-wall and fall
	 * damage always; fire and contact damage only while sleeping; anything
	 * else never.
	 */
	public static boolean isImmune(Hazard hazard, boolean sleeping) {
		// The switch has no default, so adding a Hazard constant will not compile until it is
		// classified here.
		return switch (hazard) {
			case DROWNING, IN_WALL, FALL -> true;
			// Fire and contact immunity follow the sleeping flag alone.
			case FIRE, CONTACT -> sleeping;
			case OTHER -> false;
		};
	}
}
