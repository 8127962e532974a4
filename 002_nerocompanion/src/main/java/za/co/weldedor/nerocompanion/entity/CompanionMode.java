package za.co.weldedor.nerocompanion.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Locale;
import java.util.Optional;

/**
 * Everything a bound companion can be asked to do. Kept as a plain enum with no
 * AI/tick coupling so it can ride in saved data.
 */
public enum CompanionMode {
	FOLLOW, STAY, GUARD, MINE, CARRY, REPAIR, SCOUT, SLEEP;

	/**
	 * Encodes the lower-case id. Decoding accepts any case through byId and yields an error result
	 * for unknown names.
	 */
	public static final Codec<CompanionMode> CODEC = Codec.STRING.comapFlatMap(
			name -> byId(name).map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Unknown companion mode: " + name)),
			CompanionMode::id
	);

	/** Lower-case identifier used in the codec. */
	public String id() {
		return this.name().toLowerCase(Locale.ROOT);
	}

	/** Case-insensitive lookup; empty for null or unknown ids. */
	public static Optional<CompanionMode> byId(String id) {
		if (id == null) return Optional.empty();
		for (CompanionMode mode : VALUES) {
			// Lower-casing uses Locale.ROOT so that the default locale cannot change letters
			// during the comparison.
			if (mode.id().equals(id.toLowerCase(Locale.ROOT))) return Optional.of(mode);
		}
		return Optional.empty();
	}

	/** Order-based lookup; out-of-range degrades to SLEEP. */
	public static CompanionMode byOrdinal(int ordinal) {
		// Out-of-range ordinals fall back to SLEEP, the mode that draws no energy.
		return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : SLEEP;
	}

	/**
	 * Cached because values() returns a new array on every call.
	 */
	private static final CompanionMode[] VALUES = values();

	/** True for the modes that may drain at the active rate; the rest draw
	 *  the idle rate. */
	public boolean isActiveDrain() {
		return this == GUARD || this == MINE || this == CARRY || this == REPAIR || this == SCOUT;
	}
}
