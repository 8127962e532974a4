package za.co.weldedor.nerocompanion.entity.type;

import java.util.Locale;
import java.util.Optional;

/**
 * The kinds of chip a chassis may accept. The ordinal is the bit in a snapshot's category mask.
 */
public enum ChipCategory {
	/**
	 * Order is part of the snapshot format. STAT is bit 1, CAPABILITY bit 2 and COSMETIC bit 4, so
	 * inserting or reordering changes every stored mask.
	 */
	STAT, CAPABILITY, COSMETIC;

	public String id() {
		return this.name().toLowerCase(Locale.ROOT);
	}

	/**
	 * The match is exact and lowercase: "stat" resolves but "STAT" gives empty.
	 */
	public static Optional<ChipCategory> byId(String id) {
		for (ChipCategory category : values()) {
			if (category.id().equals(id)) return Optional.of(category);
		}
		return Optional.empty();
	}
}
