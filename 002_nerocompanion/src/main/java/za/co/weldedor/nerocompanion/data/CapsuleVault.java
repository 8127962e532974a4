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
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import za.co.weldedor.nerocompanion.entity.CompanionRecord;
import za.co.weldedor.nerocompanion.entity.HomePos;
import za.co.weldedor.nerolandcore.data.SavedDataCompat;
import za.co.weldedor.nerolandcore.data.SavedDataRecovery;

/**
 * The capsule vault: the private, per-companion store that holds ownership, the home anchor and the job.
 * It lives on the server the companion is stored on.
 *
 * Keyed by companion id. Saved as overworld data.
 */
public final class CapsuleVault extends SavedData {

    // `storedAt` decodes to 0 when absent (entries written without it) and is then stamped to load-time
    // so it takes part in the retention window rather than being purged as ancient.
    public record Entry(UUID owner, Optional<HomePos> home, CompoundTag job, long storedAt) {
        /**
         * A missing job decodes to an empty tag, and a missing home to an empty Optional, so older
         * entries still load. Only owner is required.
         */
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("owner").forGetter(Entry::owner),
                HomePos.CODEC.optionalFieldOf("home").forGetter(Entry::home),
                CompoundTag.CODEC.optionalFieldOf("job", new CompoundTag()).forGetter(Entry::job),
                // Wall-clock ms at store. A missing field reads as 0 — then stamped to load-time in the ctor.
                Codec.LONG.optionalFieldOf("stored", 0L).forGetter(Entry::storedAt))
                .apply(i, (owner, home, job, storedAt) -> new Entry(owner, home, job, storedAt)));

        /** Normalise the job payload so {@link #job()} is never null, and keep a private copy. */
        public Entry {
            job = job == null ? new CompoundTag() : job.copy();
        }

        /** Convenience: a deposit stamped with the real wall-clock store time. */
        public Entry(UUID owner, Optional<HomePos> home, CompoundTag job) {
            this(owner, home, job, System.currentTimeMillis());
        }
    }

    /**
     * The serialized map needs string keys, so companion ids are written as UUID strings.
     */
    private static final Codec<Map<UUID, Entry>> MAP_CODEC =
            Codec.unboundedMap(UUIDUtil.STRING_CODEC, Entry.CODEC);

    /**
     * Decoding goes through the private constructor, so unstamped entries are fixed on load.
     * Encoding hands over the live map as it is.
     */
    private static final Codec<CapsuleVault> CODEC = MAP_CODEC.xmap(CapsuleVault::new, v -> v.entries);

    public static final SavedDataType<CapsuleVault> TYPE = SavedDataCompat.type(
            Identifier.fromNamespaceAndPath("nerocompanion", "capsule_vault"), CapsuleVault::new, CODEC);

    public static final String RECOVERY_NAME = "nerocompanion:capsule_vault";

    private final Map<UUID, Entry> entries = new HashMap<>();

    public CapsuleVault() {
        this(Map.of());
    }

    private CapsuleVault(Map<UUID, Entry> preloaded) {
        // Stamp any entry that came off disk without a store time to load-time, so it takes part in
        // the expiry window instead of reading as 0 ("since the epoch" -> overdue -> instantly purgeable).
        long now = System.currentTimeMillis();
        // The store time is replaced whenever it is not above zero. For example, an entry read
        // with stored = 0 and a 30-day retention survives 30 days from this load instead of being
        // purged at once.
        preloaded.forEach((id, e) -> {
            if (e.storedAt() > 0L) {
                this.entries.put(id, e);
            } else {
                this.entries.put(id, new Entry(e.owner(), e.home(), e.job(), now));
            }
        });
    }

    public static CapsuleVault get(MinecraftServer server) {
        // A corrupt/missing/legacy file degrades to an empty vault instead of crashing the load.
        return SavedDataRecovery.get(
                server.overworld(), TYPE, CapsuleVault::new, RECOVERY_NAME);
    }

    /** Store/replace the private capsule for a companion; ownerless companions are skipped. */
    public void store(CompanionRecord record) {
        // An ownerless companion has no private state to keep, so nothing is written and nothing
        // is marked dirty.
        if (CompanionRecord.NO_OWNER.equals(record.ownerId())) {
            return;
        }
        // Storing the same companion again replaces its entry and stamps it with the current time,
        // so it becomes this owner's newest for both trimming and retention.
        entries.put(record.companionId(), new Entry(record.ownerId(), record.home(), record.jobData()));
        // The trim runs after the put so that the new deposit counts toward the cap.
        trimOwner(record.ownerId());
        setDirty();
    }

    /** Keep each owner's deposits bounded so one player can't grow the vault without bound. */
    public static final int MAX_PER_OWNER = 256;

    /** Evict this owner's OLDEST deposits beyond the cap. Caller marks dirty. */
    private void trimOwner(UUID owner) {
        // This scans the whole vault on every store, so its cost grows with the total number of
        // entries, not just this owner's.
        List<Map.Entry<UUID, Entry>> mine = new ArrayList<>();
        for (Map.Entry<UUID, Entry> e : entries.entrySet()) {
            if (e.getValue().owner().equals(owner)) {
                mine.add(e);
            }
        }
        if (mine.size() <= MAX_PER_OWNER) {
            return;
        }
        mine.sort(Comparator.comparingLong(e -> e.getValue().storedAt())); // oldest first
        // Example: with 258 deposits for this owner, i runs over 0 and 1, removing the two oldest
        // and leaving 256.
        for (int i = 0; i < mine.size() - MAX_PER_OWNER; i++) {
            entries.remove(mine.get(i).getKey());
        }
    }

    /** Read a stored capsule WITHOUT removing it. */
    public Optional<Entry> peek(UUID companionId) {
        return Optional.ofNullable(entries.get(companionId));
    }

    /** Remove and return a stored capsule (regain). */
    public Optional<Entry> take(UUID companionId) {
        // Only a real removal marks the data dirty. A miss leaves the save untouched.
        Entry removed = entries.remove(companionId);
        if (removed != null) {
            setDirty();
        }
        return Optional.ofNullable(removed);
    }

    /** Take this companion's capsule and fold it over the shared record; the record is returned as-is when none is stored. */
    public CompanionRecord restore(CompanionRecord shared) {
        // This consumes the entry, so a second restore for the same companion returns the shared
        // record unchanged.
        return take(shared.companionId())
                .map(entry -> merge(shared, entry))
                .orElse(shared);
    }

    /**
     * Fold vault-held private state back over a network record picked up from the shared store, using this
     * server's entry for the companion, so it keeps its owner, home and job.
     */
    public static CompanionRecord merge(CompanionRecord shared, Entry entry) {
        // This is the same fold as CapsuleTransfer.merge. Keep the two in step.
        return shared.withPrivate(entry.owner(), entry.home(), entry.job());
    }

    /** Forget: remove ALL of a player's capsules from this server. */
    public int forgetOwner(UUID player) {
        int before = entries.size();
        // removeIf on the values view deletes from the backing map. The removed count is taken
        // from the size difference.
        entries.values().removeIf(entry -> entry.owner().equals(player));
        int removed = before - entries.size();
        if (removed > 0) {
            setDirty();
        }
        return removed;
    }

    /** Time-based expiry: drop capsules older than {@code retentionMillis}. */
    public int purgeOlderThan(long nowMillis, long retentionMillis) {
        int before = entries.size();
        // The comparison is strict. With a 7-day retention, an entry 8 days old goes and one
        // exactly 7 days old stays. A store time later than nowMillis gives a negative age and is
        // kept.
        entries.values().removeIf(entry -> nowMillis - entry.storedAt() > retentionMillis);
        int removed = before - entries.size();
        if (removed > 0) {
            setDirty();
        }
        return removed;
    }

    /** Does this server hold any stored capsule for the player? */
    public boolean holdsFor(UUID player) {
        for (Entry entry : entries.values()) {
            if (entry.owner().equals(player)) {
                return true;
            }
        }
        return false;
    }

    /** Snapshot of owner ids present in the vault. */
    public Set<UUID> owners() {
        // This is a new set, so changing it does not affect the vault.
        Set<UUID> out = new HashSet<>();
        entries.values().forEach(e -> out.add(e.owner()));
        return out;
    }

    /**
     * Snapshot of one player's held capsules, keyed by companion id. Returns a copy, safe to iterate
     * while this server keeps evolving the vault.
     */
    public Map<UUID, Entry> entriesOf(UUID player) {
        // Only the map is new. The Entry objects, including their job tags, are the vault's own
        // instances.
        Map<UUID, Entry> out = new LinkedHashMap<>();
        entries.forEach((id, entry) -> {
            if (entry.owner().equals(player)) {
                out.put(id, entry);
            }
        });
        return out;
    }

    public int size() {
        return entries.size();
    }
}
