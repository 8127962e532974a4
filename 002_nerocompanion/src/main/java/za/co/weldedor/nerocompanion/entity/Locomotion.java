/*
 * Lists the two movement kinds, each with a lower-case id.
 */
package za.co.weldedor.nerocompanion.entity;

import java.util.Locale;
import java.util.Optional;

/**
 * How a companion's shell moves through the world.
 */
public enum Locomotion {
	FLYING, GROUND;

	public String id() {
		return this.name().toLowerCase(Locale.ROOT);
	}

	/**
	 * Matches case-sensitively, so only the exact lower-case id is found; null or unknown ids give
	 * empty.
	 */
	public static Optional<Locomotion> byId(String id) {
		for (Locomotion locomotion : values()) {
			if (locomotion.id().equals(id)) return Optional.of(locomotion);
		}
		return Optional.empty();
	}
}
