package za.co.weldedor.nerocompanion.fetch;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Tracks landed fetch balls: item-entity UUID → (thrower, landedAtTick).
 *
 * A plain transient map; nothing here is persisted. Stale entries are pruned when the
 * map grows large, and expired entries are dropped when looked up.
 */
public final class FetchTargets {
    /** Records older than this are treated as stale. */
    public static final long TTL_TICKS = 20 * 60; // 60 seconds

    public record Target(UUID thrower, long landedAt) {}

    private static final Map<UUID, Target> TARGETS = new HashMap<>();

    private FetchTargets() {}

    public static synchronized void landed(UUID itemEntity, UUID thrower, long gameTime) {
        // Prune opportunistically — this is the one place growth happens.
        if (TARGETS.size() > 512) {
            // Pruning runs only above 512 entries. Below that, expired records stay until get()
            // meets them.
            TARGETS.values().removeIf(t -> gameTime - t.landedAt() > TTL_TICKS);
        }
        // A second landing under the same item UUID overwrites the earlier record.
        TARGETS.put(itemEntity, new Target(thrower, gameTime));
    }

    /** The throw record for {@code itemEntity} if it is a FRESH fetch target, else empty. */
    public static synchronized Optional<Target> get(UUID itemEntity, long gameTime) {
        Target t = TARGETS.get(itemEntity);
        if (t == null) return Optional.empty();
        // A record exactly TTL_TICKS old still counts as fresh. For example, a ball landed at tick
        // 1000 is fresh through tick 2200 and expired at 2201.
        if (gameTime - t.landedAt() > TTL_TICKS) {
            TARGETS.remove(itemEntity);
            return Optional.empty();
        }
        return Optional.of(t);
    }

    /** Forget a single ball's record. */
    public static synchronized void remove(UUID itemEntity) {
        TARGETS.remove(itemEntity);
    }

    /** Forget everything — server stop. */
    public static synchronized void serverStopped() {
        TARGETS.clear();
    }
}
