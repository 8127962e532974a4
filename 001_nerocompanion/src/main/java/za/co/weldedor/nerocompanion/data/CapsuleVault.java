package za.co.weldedor.nerocompanion.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import za.co.weldedor.nerocompanion.entity.CompanionRecord;
import za.co.weldedor.nerocompanion.entity.HomePos;
import za.co.weldedor.nerolandcore.data.SavedDataCompat;
import za.co.weldedor.nerolandcore.data.SavedDataRecovery;

/**
 * Shelved companions: the owner, home and job data of stored companions, kept in overworld data and keyed
 * by companion UUID. {@link #forgetOwner} and {@link #purgeOlderThan} keep the vault from growing forever.
 */
public final class CapsuleVault extends SavedData {

    /** {@code storedAt} (epoch ms) drives {@link #purgeOlderThan}. */
    public record Entry(UUID owner, Optional<HomePos> home, CompoundTag job, long storedAt) {
        /**
         * A missing "job" decodes as an empty tag and a missing "stored" as 0; the vault
         * constructor restamps 0 with the load time.
         */
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("owner").forGetter(Entry::owner),
                HomePos.CODEC.optionalFieldOf("home").forGetter(Entry::home),
                CompoundTag.CODEC.optionalFieldOf("job", new CompoundTag()).forGetter(Entry::job),
                Codec.LONG.optionalFieldOf("stored", 0L).forGetter(Entry::storedAt)
        ).apply(i, (owner, home, job, stored) -> new Entry(owner, home, job, stored)));

        /**
         * The job tag is copied on construction, so later changes to the caller's tag do not reach
         * the vault; null becomes an empty tag.
         */
        public Entry { job = job == null ? new CompoundTag() : job.copy(); }

        /** Stamps the entry with the current time. */
        public Entry(UUID owner, Optional<HomePos> home, CompoundTag job) {
            this(owner, home, job, System.currentTimeMillis());
        }
    }

    /**
     * Map keys are written as UUID strings.
     */
    private static final Codec<Map<UUID, Entry>> MAP_CODEC = Codec.unboundedMap(UUIDUtil.STRING_CODEC, Entry.CODEC);
    /**
     * Encoding reads the live entries map.
     */
    private static final Codec<CapsuleVault> CODEC = MAP_CODEC.xmap(CapsuleVault::new, v -> v.entries);
    public static final SavedDataType<CapsuleVault> TYPE = SavedDataCompat.type(
            ResourceLocation.fromNamespaceAndPath("nerocompanion", "capsule_vault"),
            CapsuleVault::new, CODEC);

    /** Name this store is recovered under. */
    public static final String RECOVERY_NAME = "nerocompanion:capsule_vault";

    private final Map<UUID, Entry> entries = new HashMap<>();

    public CapsuleVault() { this(Map.of()); }

    private CapsuleVault(Map<UUID, Entry> entries) {
        // Entries without a stored time are stamped with the load time so the first purge does not sweep them.
        long now = System.currentTimeMillis();
        entries.forEach((id, e) -> this.entries.put(id,
                e.storedAt() > 0L ? e : new Entry(e.owner(), e.home(), e.job(), now)));
    }

    /** Most entries one owner may hold; the oldest are evicted beyond this. */
    public static final int MAX_PER_OWNER = 256;

    public static CapsuleVault get(MinecraftServer server) {
        // Kept in overworld data, so there is one vault per server.
        return SavedDataRecovery.get(server.overworld(), TYPE, CapsuleVault::new, RECOVERY_NAME);
    }

    /** Stash a companion's owner/home/job. Ownerless records are not stored. */
    public void store(CompanionRecord r) {
        // Records with NO_OWNER are skipped, since trimming and owner lookups are keyed by owner.
        if (CompanionRecord.NO_OWNER.equals(r.ownerId())) {
            return; // no owner to key the entry by
        }
        // Storing an id again replaces its entry.
        entries.put(r.companionId(), new Entry(r.ownerId(), r.home(), r.jobData()));
        // Trimming runs after the put so the new entry counts toward the cap; it carries the
        // newest stamp, so older ones go first.
        trimOwner(r.ownerId());
        setDirty();
    }

    /** Evict this owner's oldest entries past {@link #MAX_PER_OWNER}. */
    private void trimOwner(UUID owner) {
        List<Map.Entry<UUID, Entry>> mine = new ArrayList<>();
        for (var e : entries.entrySet()) if (e.getValue().owner().equals(owner)) mine.add(e);
        if (mine.size() <= MAX_PER_OWNER) return;
        // Ascending by storedAt puts the oldest first. Equal stamps keep the map's iteration
        // order, which is unspecified.
        mine.sort(Comparator.comparingLong(e -> e.getValue().storedAt()));
        // Example: 258 entries for one owner gives n = 2, so the two oldest are removed.
        for (int i = 0, n = mine.size() - MAX_PER_OWNER; i < n; i++) entries.remove(mine.get(i).getKey());
    }

    /** Read the shelved entry for a companion without removing it. */
    public Optional<Entry> peek(UUID companionId) {
        return Optional.ofNullable(entries.get(companionId));
    }

    /** Remove and return the stashed entry. */
    public Optional<Entry> take(UUID companionId) {
        Entry removed = entries.remove(companionId);
        if (removed != null) setDirty();
        return Optional.ofNullable(removed);
    }

    /** Take the shelved entry for this companion and merge it in; without one the record is returned as is. */
    public CompanionRecord restore(CompanionRecord fresh) {
        // take() removes the entry and marks the data dirty, so a second restore for the same id
        // returns the record unchanged.
        return take(fresh.companionId()).map(e -> merge(fresh, e)).orElse(fresh);
    }

    /** Merge a shelved entry into a record, via {@link CapsuleTransfer#merge}. */
    public static CompanionRecord merge(CompanionRecord fresh, Entry old) {
        return CapsuleTransfer.merge(fresh, old);
    }

    /** Remove every entry owned by {@code player}. Returns the count removed. */
    public int forgetOwner(UUID player) {
        int before = entries.size();
        entries.values().removeIf(e -> e.owner().equals(player));
        int removed = before - entries.size();
        if (removed > 0) setDirty();
        return removed;
    }

    /**
     * Purge entries stored more than {@code retentionMillis} before {@code nowMillis} (epoch ms). Returns the
     * count removed.
     */
    public int purgeOlderThan(long nowMillis, long retentionMillis) {
        int before = entries.size();
        // Only ages strictly above the retention are removed: with now 10000 and retention 3000,
        // an entry stored at 7000 stays. Future stamps give a negative age and stay.
        entries.values().removeIf(e -> nowMillis - e.storedAt() > retentionMillis);
        int removed = before - entries.size();
        if (removed > 0) setDirty();
        return removed;
    }

    /** Does {@code player} own any shelved entry? */
    public boolean holdsFor(UUID player) {
        return entries.values().stream().anyMatch(e -> e.owner().equals(player));
    }

    /** Distinct owners with any shelved entry. */
    public Set<UUID> owners() {
        // A HashSet, so the owners come back in no particular order.
        Set<UUID> out = new HashSet<>();
        entries.values().forEach(e -> out.add(e.owner()));
        return out;
    }

    /** Copy of {@code player}'s shelved entries, keyed by companion id. */
    public Map<UUID, Entry> entriesOf(UUID player) {
        // A new map, so changes to it do not affect the vault.
        Map<UUID, Entry> out = new LinkedHashMap<>();
        entries.forEach((id, e) -> { if (e.owner().equals(player)) out.put(id, e); });
        return out;
    }

    public int size() { return entries.size(); }
}
