package za.co.weldedor.nerocompanion.scheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Per-server index of live companion entities keyed by companion id, so per-player questions are answered
 * by lookup instead of scanning every loaded level. The singleton is bound to one server object: asking
 * for a different server, or {@link #serverStopped()}, replaces it with a fresh, empty index rather than
 * clearing the old one in place.
 */
public final class CompanionIndex {
    private record Entry(UUID owner, UUID entityId, RegionKey region) {}

    private static Object boundServer;
    private static CompanionIndex instance = new CompanionIndex();

    private final Map<UUID, Entry> entries = new HashMap<>();

    public static synchronized CompanionIndex forServer(Object server) {
        // Compared by identity, not equals. Any different server object, including the first call
        // after a stop, gets a new empty index; the old instance is replaced, not cleared.
        if (server != boundServer) {
            boundServer = server;
            instance = new CompanionIndex();
        }
        return instance;
    }

    public static synchronized void serverStopped() {
        boundServer = null;
        instance = new CompanionIndex();
    }

    /** Registers (or refreshes) a loaded entity; a different entity for the same companion replaces the old one. */
    public void touch(UUID companionId, UUID owner, UUID entityId, RegionKey region) {
        Objects.requireNonNull(companionId, "companionId");
        // One entry per companion id, so the index never holds two bodies for one companion; the
        // latest touch wins.
        entries.put(companionId, new Entry(owner, entityId, region));
    }

    /** Removes {@code companionId}'s entry only when it still maps to {@code entityId} (guards removal races). */
    public void remove(UUID companionId, UUID entityId) {
        Entry entry = entries.get(companionId);
        // Matching the entity id keeps a late remove for a replaced body from evicting the newer
        // body's entry. An unknown companionId is a no-op.
        if (entry != null && entry.entityId().equals(entityId)) {
            entries.remove(companionId);
        }
    }

    /** Drops every entry owned by {@code owner}, returning how many were removed. */
    public int removeOwner(UUID owner) {
        // The count is the size difference because removeIf only reports whether anything was
        // removed.
        int before = entries.size();
        entries.values().removeIf(e -> e.owner().equals(owner));
        return before - entries.size();
    }

    public List<UUID> entitiesOf(UUID owner) {
        // A linear scan over every entry. Result order follows HashMap iteration and is
        // unspecified.
        List<UUID> out = new ArrayList<>();
        for (Entry entry : entries.values()) {
            if (entry.owner().equals(owner)) {
                out.add(entry.entityId());
            }
        }
        return out;
    }

    public Optional<UUID> entityOf(UUID companionId) {
        Entry entry = entries.get(companionId);
        return entry == null ? Optional.empty() : Optional.of(entry.entityId());
    }

    public Optional<UUID> ownerOf(UUID companionId) {
        Entry entry = entries.get(companionId);
        return entry == null ? Optional.empty() : Optional.of(entry.owner());
    }

    public int size() {
        return entries.size();
    }
}
