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
import net.minecraft.resources.ResourceLocation;

/**
 * The companion record: one versioned codec, immutable once built. The {@link #STREAM_CODEC} is derived
 * from {@link #CODEC} and sends the {@link #forNetwork} copy, which drops the owner, home and job data.
 */
public record CompanionRecord(
        int schema,
        UUID companionId,
        UUID ownerId,
        ResourceLocation type,
        CompanionMode mode,
        long energyFe,
        List<ChipStack> chips,
        int bondPoints,
        Optional<String> name,
        Optional<ResourceLocation> skin,
        Optional<ResourceLocation> hat,
        long personalitySeed,
        Optional<HomePos> home,
        CompoundTag jobData,
        /** Absolute hit points, or {@link #FULL_HEALTH}. */
        float health
) {

    /** Schema 2 = schema 1 + {@link #health}. Schema 1 records migrate to full health. */
    public static final int SCHEMA = 2;
    /** Sentinel: full health. Stored health is otherwise always {@code > 0}. */
    public static final float FULL_HEALTH = -1.0F;
    /** Maximum name length in code points. */
    public static final int MAX_NAME_LENGTH = 24;
    /**
     * Marks a record with no owner; forNetwork writes it in place of the real owner, and the vault
     * does not store such records.
     */
    public static final UUID NO_OWNER = new UUID(0L, 0L);

    /**
     * upgrade runs on both decode and encode: an out-of-range schema fails both ways, and a schema
     * 1 record is written as schema 2. Job data is written only when non-empty, and missing health
     * decodes as FULL_HEALTH.
     */
    public static final Codec<CompanionRecord> CODEC = RecordCodecBuilder.create(
            i -> i.group(
                    Codec.INT.fieldOf("schema").forGetter(CompanionRecord::schema),
                    UUIDUtil.CODEC.fieldOf("companion_id").forGetter(CompanionRecord::companionId),
                    UUIDUtil.CODEC.fieldOf("owner").forGetter(CompanionRecord::ownerId),
                    ResourceLocation.CODEC.fieldOf("type").forGetter(CompanionRecord::type),
                    CompanionMode.CODEC.fieldOf("mode").forGetter(CompanionRecord::mode),
                    Codec.LONG.fieldOf("energy").forGetter(CompanionRecord::energyFe),
                    ChipStack.CODEC.listOf().optionalFieldOf("chips", List.of()).forGetter(CompanionRecord::chips),
                    Codec.INT.optionalFieldOf("bond", 0).forGetter(CompanionRecord::bondPoints),
                    Codec.STRING.optionalFieldOf("name").forGetter(CompanionRecord::name),
                    ResourceLocation.CODEC.optionalFieldOf("skin").forGetter(CompanionRecord::skin),
                    ResourceLocation.CODEC.optionalFieldOf("hat").forGetter(CompanionRecord::hat),
                    Codec.LONG.optionalFieldOf("seed", 0L).forGetter(CompanionRecord::personalitySeed),
                    HomePos.CODEC.optionalFieldOf("home").forGetter(CompanionRecord::home),
                    CompoundTag.CODEC.optionalFieldOf("job")
                            .forGetter(r -> r.jobData.isEmpty() ? Optional.empty() : Optional.of(r.jobData())),
                    Codec.FLOAT.optionalFieldOf("health", FULL_HEALTH).forGetter(CompanionRecord::health)
            ).apply(i, (schema, companionId, owner, type, mode, energy, chips, bond, name, skin, hat,
                    seed, home, job, health) -> new CompanionRecord(schema, companionId, owner, type,
                    mode, energy, chips, bond, name, skin, hat, seed, home, job.orElseGet(CompoundTag::new),
                    health))
    ).flatXmap(CompanionRecord::upgrade, CompanionRecord::upgrade);

    /**
     * Decoding passes the record through unchanged. Encoding sends forNetwork(), so a received
     * record has NO_OWNER, no home and empty job data.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CompanionRecord> STREAM_CODEC =
            ByteBufCodecs.fromCodecWithRegistries(CODEC)
                .map(record -> record, CompanionRecord::forNetwork);

    /** Canonical constructor: name is cleaned and capped, the job payload is deep-copied, energy and bond
     * clamp to ≥ 0, and non-positive/NaN {@code health} normalises to {@link #FULL_HEALTH}. */
    public CompanionRecord {
        // Makes the list unmodifiable and detached from the caller's list.
        chips = List.copyOf(chips);
        // Decoding also runs through this constructor, so saved names are recleaned; a name that
        // cleans to "" becomes empty.
        name = name.map(CompanionRecord::capName).filter(n -> !n.isEmpty());
        jobData = jobData == null ? new CompoundTag() : jobData.copy();
        energyFe = Math.max(0L, energyFe);
        bondPoints = Math.max(0, bondPoints);
        // Example: health 0, -3 or NaN is stored as FULL_HEALTH, so it reads as full health.
        health = Float.isNaN(health) || health <= 0F ? FULL_HEALTH : health;
    }

    /** A record at full health. */
    public CompanionRecord(int schema, UUID companionId, UUID ownerId, ResourceLocation type,
            CompanionMode mode, long energyFe, List<ChipStack> chips, int bondPoints,
            Optional<String> name, Optional<ResourceLocation> skin, Optional<ResourceLocation> hat,
            long personalitySeed, Optional<HomePos> home, CompoundTag jobData) {
        this(schema, companionId, ownerId, type, mode, energyFe, chips, bondPoints, name, skin, hat,
                personalitySeed, home, jobData, FULL_HEALTH);
    }

    /** Whether this companion is at full health. */
    public boolean fullHealth() {
        // Exact comparison holds because the constructor stores the sentinel value itself.
        return health == FULL_HEALTH;
    }

    /** A copy carrying the given hit points. */
    public CompanionRecord withHealth(float health) {
        return new CompanionRecord(schema, companionId, ownerId, type, mode, energyFe, chips, bondPoints,
                name, skin, hat, personalitySeed, home, jobData, health);
    }

    /**
     * Normalise a user-supplied name: drop ISO control and format characters, collapse whitespace, cap at
     * {@link #MAX_NAME_LENGTH} code points, and trim. Returns "" when no letter or digit remains.
     */
    public static String capName(String raw) {
        StringBuilder cleaned = new StringBuilder();
        boolean pendingSpace = false;
        // null is treated as an empty name.
        for (int cp : (raw == null ? "" : raw).codePoints().toArray()) {
            if (Character.isISOControl(cp)
                    || isFormattingControl(cp)) {
                continue; // strip control and format characters
            }
            // isSpaceChar also catches no-break spaces, which isWhitespace excludes.
            if (Character.isWhitespace(cp) || Character.isSpaceChar(cp)) {
                pendingSpace = true; // defer so trailing/consecutive whitespace collapses
            } else {
                // Leading whitespace is dropped because nothing has been appended yet.
                if (pendingSpace && !cleaned.isEmpty()) {
                    cleaned.append(' '); // collapse any whitespace run to a single space
                }
                pendingSpace = false;
                cleaned.appendCodePoint(cp);
            }
        }
        StringBuilder out = new StringBuilder();
        // The cap counts code points after collapsing. Cutting can leave a trailing space, which
        // strip removes, so the result may be 23 code points.
        cleaned.codePoints().limit(MAX_NAME_LENGTH).forEach(out::appendCodePoint);
        String capped = out.toString().strip();
        // Names without any letter or digit become blank.
        if (capped.codePoints().noneMatch(Character::isLetterOrDigit)) {
            return "";
        }
        return capped;
    }

    private static boolean isFormattingControl(int cp) {
        return Character.getType(cp) == Character.FORMAT;
    }

    /** Defensive copy of the opaque job-data payload. */
    public CompoundTag jobData() {
        // Callers get a copy, so they cannot change the stored tag.
        return jobData.copy();
    }

    private static DataResult<CompanionRecord> upgrade(CompanionRecord record) {
        // Example: schema 0 or 3 is rejected.
        if (record.schema() < 1 || record.schema() > SCHEMA) {
            return DataResult.error(() -> "Unsupported companion record schema " + record.schema());
        }
        // Schema 1 predates health: migrate at full health.
        if (record.schema() == 1) {
            return DataResult.success(new CompanionRecord(SCHEMA, record.companionId(), record.ownerId(),
                    record.type(), record.mode(), record.energyFe(), record.chips(), record.bondPoints(),
                    record.name(), record.skin(), record.hat(), record.personalitySeed(), record.home(),
                    record.jobData(), FULL_HEALTH));
        }
        return DataResult.success(record);
    }

    /**
     * Decode a record without throwing. On failure, reports whether the record came from a newer schema or is
     * unreadable, and returns empty.
     */
    public static Optional<CompanionRecord> tryDecode(Tag tag, Consumer<String> onError) {
        DataResult<CompanionRecord> result = CODEC.parse(NbtOps.INSTANCE, tag);
        if (result.result().isPresent()) {
            return result.result();
        }
        // Reads only the schema field to tell a newer format from a broken one; a missing or
        // non-int schema gives -1, reported as unreadable.
        int schema = Codec.INT.fieldOf("schema").codec().parse(NbtOps.INSTANCE, tag)
                .result().orElse(-1);
        onError.accept(schema > SCHEMA
                ? "saved by a newer version (schema " + schema + ")"
                : "unreadable record");
        return Optional.empty();
    }

    /** Build a fresh record (new UUID, current schema, no name). */
    public static CompanionRecord fresh(ResourceLocation type, UUID ownerId, CompanionMode mode, long energyFe,
            long personalitySeed) {
        return new CompanionRecord(SCHEMA, UUID.randomUUID(), ownerId, type, mode, energyFe,
                List.of(), 0, Optional.empty(), Optional.empty(), Optional.empty(),
                personalitySeed, Optional.empty(), new CompoundTag());
    }

    /**
     * Network-safe copy: owner, home and job data are reset; everything else is kept.
     */
    public CompanionRecord forNetwork() {
        // Health, name, look fields and chips travel; owner, home and job data do not.
        return new CompanionRecord(schema, companionId, NO_OWNER, type, mode, energyFe, chips, bondPoints,
                name, skin, hat, personalitySeed, Optional.empty(), new CompoundTag(), health);
    }

    /**
     * A copy with the given owner, home and job data.
     */
    public CompanionRecord withPrivate(UUID owner, Optional<HomePos> home, CompoundTag job) {
        return new CompanionRecord(schema, companionId, owner, type, mode, energyFe, chips, bondPoints,
                name, skin, hat, personalitySeed, home, job, health);
    }

    /**
     * Assign the record to the deploying player.
     */
    public CompanionRecord forDeployer(UUID deployer) {
        // A companion owned by someone else loses its home and job data when another player deploys it.
        if (!NO_OWNER.equals(ownerId) && !ownerId.equals(deployer)) {
            return withPrivate(deployer, Optional.empty(), new CompoundTag());
        }
        // Unowned records, and records already owned by the deployer, keep their home and job
        // data.
        return withOwner(deployer);
    }

    /** A copy with the given owner; all other fields are kept. */
    public CompanionRecord withOwner(UUID owner) {
        return new CompanionRecord(schema, companionId, owner, type, mode, energyFe, chips, bondPoints,
                name, skin, hat, personalitySeed, home, jobData, health);
    }

}
