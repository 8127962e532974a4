package za.co.weldedor.nerocompanion.incubation;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import za.co.weldedor.nerocompanion.entity.HomePos;
import za.co.weldedor.nerolandcore.data.SavedDataCompat;
import za.co.weldedor.nerolandcore.data.SavedDataRecovery;

/**
 * The persisted incubators, keyed by position — "at most one incubator per block",
 * enforced by the map. Owner-keyed queries scan the whole store.
 */
public final class IncubatorStore extends SavedData {
    /** Internal pairing so save and load share one shape. */
    record Entry(HomePos at, Incubation egg) {
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                HomePos.CODEC.fieldOf("at").forGetter(Entry::at),
                Incubation.CODEC.fieldOf("egg").forGetter(Entry::egg)
        ).apply(i, Entry::new));
    }

    /**
     * Saved as a list of entries, in HashMap iteration order, so the order is arbitrary.
     */
    private static final Codec<IncubatorStore> CODEC = Entry.CODEC.listOf().xmap(
            IncubatorStore::new,
            store -> store.eggs.entrySet().stream().map(e -> new Entry(e.getKey(), e.getValue())).toList()
    );

    /**
     * When nothing is saved yet, the factory builds an empty store.
     */
    public static final SavedDataType<IncubatorStore> TYPE = SavedDataCompat.type(
            Identifier.fromNamespaceAndPath("nerocompanion", "incubators"),
            IncubatorStore::new,
            CODEC
    );

    /** Backup slot name for {@link SavedDataRecovery}. */
    public static final String RECOVERY_NAME = "nerocompanion:incubators";

    private final Map<HomePos, Incubation> eggs = new HashMap<>();

    public IncubatorStore() {
        this(List.of());
    }

    private IncubatorStore(List<Entry> entries) {
        for (Entry entry : entries) {
            // If two entries share a position, the later one wins. No setDirty here, so loading
            // alone does not cause a save.
            eggs.put(entry.at(), entry.egg());
        }
    }

    /** The overworld's store. */
    public static IncubatorStore get(MinecraftServer server) {
        // Always reads the overworld's saved data, so this one store holds incubators from every
        // dimension.
        return SavedDataRecovery.get(server.overworld(), TYPE, IncubatorStore::new, RECOVERY_NAME);
    }

    public Optional<Incubation> at(HomePos pos) {
        return Optional.ofNullable(eggs.get(pos));
    }

    /** Whether no egg is cooking. */
    public boolean isEmpty() {
        return eggs.isEmpty();
    }

    public void put(HomePos pos, Incubation egg) {
        // This replaces any egg already at pos, and marks the store dirty even if the value is
        // unchanged.
        eggs.put(pos, egg);
        setDirty();
    }

    public Optional<Incubation> remove(HomePos pos) {
        Incubation removed = eggs.remove(pos);
        // Removing an empty position does not mark the store dirty, so it forces no save.
        if (removed != null) {
            setDirty();
        }
        return Optional.ofNullable(removed);
    }

    /** Every incubator position placed by {@code owner}. */
    public List<HomePos> placedBy(UUID owner) {
        // Scans every entry. Returns a new list in arbitrary order, empty when the owner has none.
        List<HomePos> out = new ArrayList<>();
        eggs.forEach((pos, egg) -> {
            if (egg.owner().equals(owner)) {
                out.add(pos);
            }
        });
        return out;
    }

    /** Distinct owners with at least one incubator placed. */
    public Set<UUID> owners() {
        Set<UUID> out = new HashSet<>();
        eggs.values().forEach(egg -> out.add(egg.owner()));
        return out;
    }

    /**
     * Erase every incubator {@code owner} has placed, regardless of which dimension the block
     * sits in.
     *
     * @return how many incubators were erased
     */
    public int forgetOwner(UUID owner) {
        int before = eggs.size();
        eggs.values().removeIf(egg -> egg.owner().equals(owner));
        // The count comes from the change in size. The store is marked dirty only when at least
        // one incubator went.
        int removed = before - eggs.size();
        if (removed > 0) {
            setDirty();
        }
        return removed;
    }
}
