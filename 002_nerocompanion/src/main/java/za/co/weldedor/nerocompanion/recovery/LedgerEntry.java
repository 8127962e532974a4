package za.co.weldedor.nerocompanion.recovery;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

import za.co.weldedor.nerocompanion.entity.CompanionRecord;
import za.co.weldedor.nerocompanion.entity.HomePos;

/**
 * The ledger's record for one companion: which state it is in, where it was last seen,
 * and a snapshot of the companion itself.
 */
public record LedgerEntry(
		UUID companionId,
		UUID owner,
		State state,
		/** The capsule frame ticket; 0 when not set. */
		long ticket,
		/** The live entity while {@link State#LIVE}. */
		Optional<UUID> entity,
		/** The bay an entry is anchored to while {@link State#PARKED}. */
		Optional<HomePos> bay,
		/** Where the companion was last seen. */
		Optional<HomePos> lastKnown,
		/** Server game tick of the last sighting. */
		long lastSeenTick,
		/** Game tick the sighting clock counts from. */
		long clockFrom,
		/** Game tick the companion was lost; 0 if never. */
		long lostAtTick,
		/** When the entry was last touched. */
		long touchedAt,
		/** The companion's record. */
		CompanionRecord snapshot) {

	/**
	 * Stored keys are short names ("at", "seen", "clock") separate from the component names, so
	 * renaming a component keeps saved ledgers readable but renaming a key does not. A missing
	 * long reads back as 0. A missing id, owner, state or record fails the decode.
	 */
	public static final Codec<LedgerEntry> CODEC = RecordCodecBuilder.create(i -> i.group(
			UUIDUtil.CODEC.fieldOf("id").forGetter(LedgerEntry::companionId),
			UUIDUtil.CODEC.fieldOf("owner").forGetter(LedgerEntry::owner),
			State.CODEC.fieldOf("state").forGetter(LedgerEntry::state),
			Codec.LONG.optionalFieldOf("ticket", 0L).forGetter(LedgerEntry::ticket),
			UUIDUtil.CODEC.optionalFieldOf("entity").forGetter(LedgerEntry::entity),
			HomePos.CODEC.optionalFieldOf("bay").forGetter(LedgerEntry::bay),
			HomePos.CODEC.optionalFieldOf("at").forGetter(LedgerEntry::lastKnown),
			Codec.LONG.optionalFieldOf("seen", 0L).forGetter(LedgerEntry::lastSeenTick),
			Codec.LONG.optionalFieldOf("clock", 0L).forGetter(LedgerEntry::clockFrom),
			Codec.LONG.optionalFieldOf("lost_at", 0L).forGetter(LedgerEntry::lostAtTick),
			Codec.LONG.optionalFieldOf("touched", 0L).forGetter(LedgerEntry::touchedAt),
			CompanionRecord.CODEC.fieldOf("record").forGetter(LedgerEntry::snapshot)
	).apply(i, LedgerEntry::new));

	public boolean is(State expected) {
		return this.state == expected;
	}

	/** Whether this entry is live as the entity with the given id. */
	public boolean liveAs(UUID entityUuid) {
		// All three must hold: an entry in another state that still carries an entity id does not
		// count as live.
		return this.state == State.LIVE && this.entity.isPresent() && this.entity.get().equals(entityUuid);
	}

	/**
	 * Where the companion is: out in the world, sealed in a capsule, waiting in a bay, or
	 * lost and waiting to be reclaimed.
	 */
	public enum State {
		/** The entity is in the world. */
		LIVE,
		/** Sealed in a capsule. */
		CAPSULE,
		/** Waiting in a bay. */
		PARKED,
		/** Lost; kept until reclaimed. */
		LOST;

		/**
		 * States are stored by their lowercase name, so renaming a constant makes older saves fail
		 * here with an error rather than fall back to a default.
		 */
		static final Codec<State> CODEC = Codec.STRING.comapFlatMap(value -> {
			for (State state : values()) {
				if (state.id().equals(value)) {
					return DataResult.success(state);
				}
			}
			return DataResult.error(() -> "unknown ledger state " + value);
		}, State::id);

		public String id() {
			// Locale.ROOT keeps the id the same whatever the server's default locale is.
			return this.name().toLowerCase(Locale.ROOT);
		}
	}
}
