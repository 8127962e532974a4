package za.co.weldedor.nerocompanion.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/**
 * The canonical, versioned saved state of one companion. This is data, not a live
 * handle: a saved companion is an NBT record that can be held without any
 * running entity existing.
 *
 * <p>The {@code schema} field and upgrade path let old saves migrate forward
 * rather than break.
 */
public record CompanionRecord(
		int schema,
		UUID companionId,
		// NO_OWNER marks an ownerless companion.
		UUID ownerId,
		Identifier type,
		CompanionMode mode,
		long energyFe,
		List<ChipStack> chips,
		int bondPoints,
		Optional<String> name,
		Optional<Identifier> skin,
		Optional<Identifier> hat,
		long personalitySeed,
		/** Where the companion rests. Excluded from network packets. */
		Optional<HomePos> home,
		/** Mode-specific resume state. Excluded from network packets. */
		CompoundTag jobData,
		/** Current health; {@code -1} means full. */
		float health
) {
	public static final int SCHEMA = 2;

	/** Health value meaning "full"; non-positive and NaN health normalize to it. */
	public static final float FULL_HEALTH = -1.0f;

	/** Maximum name length, in code points. */
	public static final int MAX_NAME_LENGTH = 24;

	/** The ownerless marker. */
	public static final UUID NO_OWNER = new UUID(0L, 0L);

	/**
	 * upgrade runs on decode and on encode. A schema-1 record is rewritten at SCHEMA, and a schema
	 * below 1 or above SCHEMA fails in either direction.
	 */
	public static final Codec<CompanionRecord> CODEC = RecordCodecBuilder
			.<CompanionRecord>create(instance -> instance.group(
					Codec.INT.fieldOf("schema").forGetter(CompanionRecord::schema),
					UUIDUtil.CODEC.fieldOf("companion_id").forGetter(CompanionRecord::companionId),
					UUIDUtil.CODEC.fieldOf("owner").forGetter(CompanionRecord::ownerId),
					Identifier.CODEC.fieldOf("type").forGetter(CompanionRecord::type),
					CompanionMode.CODEC.fieldOf("mode").forGetter(CompanionRecord::mode),
					Codec.LONG.fieldOf("energy").forGetter(CompanionRecord::energyFe),
					ChipStack.CODEC.listOf().optionalFieldOf("chips", List.of()).forGetter(CompanionRecord::chips),
					Codec.INT.optionalFieldOf("bond", 0).forGetter(CompanionRecord::bondPoints),
					Codec.STRING.optionalFieldOf("name").forGetter(CompanionRecord::name),
					Identifier.CODEC.optionalFieldOf("skin").forGetter(CompanionRecord::skin),
					Identifier.CODEC.optionalFieldOf("hat").forGetter(CompanionRecord::hat),
					Codec.LONG.optionalFieldOf("seed", 0L).forGetter(CompanionRecord::personalitySeed),
					HomePos.CODEC.optionalFieldOf("home").forGetter(CompanionRecord::home),
					// Written only when non-empty; a missing key decodes as an empty tag.
					CompoundTag.CODEC.optionalFieldOf("job")
							.forGetter(r -> r.jobData.isEmpty() ? Optional.empty() : Optional.of(r.jobData())),
					// A missing key means full health.
					Codec.FLOAT.optionalFieldOf("health", FULL_HEALTH).forGetter(CompanionRecord::health)
			).apply(instance, (schema, companionId, owner, type, mode, energy, chips, bond, name, skin, hat,
							   seed, home, job, health) ->
						new CompanionRecord(schema, companionId, owner, type, mode, energy, chips, bond, name,
								skin, hat, seed, home, job.orElseGet(CompoundTag::new), health)))
			.flatXmap(CompanionRecord::upgrade, CompanionRecord::upgrade);

	/** Network codec: the same codec, with records projected through
	 *  {@link #forNetwork} before encoding. */
	public static final StreamCodec<RegistryFriendlyByteBuf, CompanionRecord> STREAM_CODEC =
			ByteBufCodecs.fromCodecWithRegistries(CODEC).map(r -> r, CompanionRecord::forNetwork);

	/** Normalizes the inputs at the one point every construction goes through:
	 *  copies chips and job data, caps the name, clamps energy and bond, and
	 *  maps non-positive or NaN health to full. */
	public CompanionRecord {
		// Stores an unmodifiable copy, so later changes to the caller's list do not reach the
		// record.
		chips = List.copyOf(chips);
		// A name that cleans to "" becomes empty, so there is a single representation of unnamed.
		name = name.map(CompanionRecord::capName).filter(n -> !n.isEmpty());
		// Null becomes an empty tag. The copy keeps later changes to the caller's tag out of the
		// record.
		jobData = jobData == null ? new CompoundTag() : jobData.copy();
		energyFe = Math.max(0L, energyFe);
		bondPoints = Math.max(0, bondPoints);
		// For example, 0f, -5f and NaN are all stored as -1, so FULL_HEALTH is the only full
		// marker.
		health = Float.isNaN(health) || health <= 0f ? FULL_HEALTH : health;
	}

	/** Builds a record at full health. */
	public CompanionRecord(int schema, UUID companionId, UUID ownerId, Identifier type, CompanionMode mode,
			long energyFe, List<ChipStack> chips, int bondPoints, Optional<String> name,
			Optional<Identifier> skin, Optional<Identifier> hat, long personalitySeed,
			Optional<HomePos> home, CompoundTag jobData) {
		this(schema, companionId, ownerId, type, mode, energyFe, chips, bondPoints, name,
				skin, hat, personalitySeed, home, jobData, FULL_HEALTH);
	}

	public boolean fullHealth() {
		// Exact float equality holds because the constructor writes exactly FULL_HEALTH in every
		// full case.
		return health == FULL_HEALTH;
	}

	/** The same record at a new health. */
	public CompanionRecord withHealth(float health) {
		return new CompanionRecord(schema, companionId, ownerId, type, mode, energyFe, chips, bondPoints, name,
				skin, hat, personalitySeed, home, jobData, health);
	}

	/**
	 * Cleans a name: drops control and format characters, collapses
	 * whitespace runs to one space, truncates at {@link #MAX_NAME_LENGTH}
	 * code points and strips. A result without any letter or digit becomes
	 * empty, which means unnamed.
	 */
	public static String capName(String raw) {
		StringBuilder cleaned = new StringBuilder();
		boolean space = false;
		// Null reads as "". Iterating code points keeps surrogate pairs together.
		for (int cp : (raw == null ? "" : raw).codePoints().toArray()) {
			if (Character.isISOControl(cp)
					|| Character.getType(cp) == Character.FORMAT) continue;
			// A whitespace run only sets a pending space, which is emitted before the next kept
			// character and never at the start. For example, "  a \t b " becomes "a b".
			if (Character.isWhitespace(cp) || Character.isSpaceChar(cp)) {
				space = true;
				continue;
			}
			if (space && cleaned.length() > 0) cleaned.append(' ');
			space = false;
			cleaned.appendCodePoint(cp);
		}
		StringBuilder out = new StringBuilder();
		// Truncation counts code points after cleaning, so a character outside the BMP uses one of
		// the 24 slots, not two.
		cleaned.codePoints().limit(MAX_NAME_LENGTH).forEach(out::appendCodePoint);
		String capped = out.toString().strip();
		// For example, "!!!" or "--" becomes "" and the companion is treated as unnamed.
		if (capped.codePoints().noneMatch(Character::isLetterOrDigit)) return "";
		return capped;
	}

	public CompoundTag jobData() {
		// Returns a copy so that callers cannot mutate the record's tag.
		return jobData.copy();
	}

	/** Migrates and accepts only schemas this runtime understands — refuses
	 *  newer saves rather than guessing at fields they add. */
	private static DataResult<CompanionRecord> upgrade(CompanionRecord record) {
		// Schema 0, negative schemas and schemas past SCHEMA are all refused.
		if (record.schema < 1 || record.schema > SCHEMA) {
			return DataResult.error(() -> "Unsupported companion record schema " + record.schema);
		}
		if (record.schema == 1) {
			// Rebuilt through the full-health constructor, so a migrated record always starts at
			// FULL_HEALTH whatever health it held.
			return DataResult.success(new CompanionRecord(SCHEMA, record.companionId, record.ownerId, record.type,
					record.mode, record.energyFe, record.chips, record.bondPoints, record.name, record.skin,
					record.hat, record.personalitySeed, record.home, record.jobData));
		}
		return DataResult.success(record);
	}

	/** Decodes a record or reports why it was refused: "saved by a newer version"
	 *  when the schema is readable but past {@link #SCHEMA}, and
	 *  "unreadable record" for anything else. */
	public static Optional<CompanionRecord> tryDecode(Tag tag, Consumer<String> onError) {
		DataResult<CompanionRecord> result = CODEC.parse(NbtOps.INSTANCE, tag);
		if (result.result().isPresent()) return result.result();
		// The second parse reads only the schema, so a newer record whose other fields fail still
		// gets the specific message. A missing or non-int schema becomes -1, which reports as
		// unreadable.
		int schema = Codec.INT.fieldOf("schema").codec().parse(NbtOps.INSTANCE, tag).result().orElse(-1);
		onError.accept(schema > SCHEMA ? "saved by a newer version (schema " + schema + ")" : "unreadable record");
		return Optional.empty();
	}

	/**
	 * Builds a fresh record for a new companion with a random id:
	 * no chips, no bond, no name, skin, hat or home.
	 */
	public static CompanionRecord fresh(Identifier type, UUID ownerId, CompanionMode mode, long energyFe, long seed) {
		// Every call draws a new random companion id, so two fresh records never share an
		// identity.
		return new CompanionRecord(SCHEMA, UUID.randomUUID(), ownerId, type, mode, energyFe,
				List.of(), 0, Optional.empty(), Optional.empty(), Optional.empty(), seed, Optional.empty(),
				new CompoundTag());
	}

	/**
	 * The network projection: the owner becomes {@link #NO_OWNER}, and home
	 * and job data are cleared.
	 */
	public CompanionRecord forNetwork() {
		return new CompanionRecord(schema, companionId, NO_OWNER, type, mode, energyFe,
				chips, bondPoints, name, skin, hat,
				personalitySeed, Optional.empty(), new CompoundTag(), health);
	}

	/** The record with the private sections (owner, home, jobData) replaced. */
	public CompanionRecord withPrivate(UUID ownerId, Optional<HomePos> home, CompoundTag jobData) {
		return new CompanionRecord(schema, companionId, ownerId, type, mode, energyFe, chips, bondPoints,
				name, skin, hat, personalitySeed, home, jobData, health);
	}

	/**
	 * Hands the record to {@code deployer}. An ownerless record, or one the
	 * deployer already owns, just takes the deployer as owner; a record owned
	 * by someone else also loses its home and job data.
	 */
	public CompanionRecord forDeployer(UUID deployer) {
		// Checked first so that an ownerless record keeps its home and job data when claimed.
		if (NO_OWNER.equals(ownerId) || ownerId.equals(deployer)) {
			return withOwner(deployer);
		}
		// A record from another owner drops its home and resume state before it changes hands.
		return withPrivate(deployer, Optional.empty(), new CompoundTag());
	}

	/** The same record with a new owner. */
	public CompanionRecord withOwner(UUID ownerId) {
		return new CompanionRecord(schema, companionId, ownerId, type, mode, energyFe, chips, bondPoints,
				name, skin, hat, personalitySeed, home, jobData, health);
	}

}
