package za.co.weldedor.nerocompanion.mining;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

/**
 * Bot-targeted two-corner selection for mining areas. The first click remembers
 * the bot, dimension and clicked block; a second click with the SAME bot in the
 * same dimension before expiry completes the selection. Anything else restarts
 * from corner one on the clicked block.
 *
 * <p>Pure state, testable with UUIDs alone; all timing is injected as a tick value.
 */
public final class CornerPicks {
    /** Selections older than this (ticks) expire: abandoned first corners cannot linger. */
    public static final long EXPIRY_TICKS = 1200L; // one minute

    public record Pending(UUID botId, Identifier dimension, BlockPos pos, long tick) {
    }

    public record Pick(boolean completed, Optional<BlockPos> first) {
    }

    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();

    /**
     * Records the first mining corner, or completes the selection with the second.
     */
    public Pick pick(UUID owner, UUID botId, Identifier dimension, BlockPos pos, long now) {
        Pending p = pending.get(owner);
        // Completes only for the same bot in the same dimension, at most 1200 ticks later,
        // inclusive. First at tick 500: a second click at 1700 completes, at 1701 it restarts. A
        // clock that went backwards also restarts.
        if (p != null
                && p.botId().equals(botId)
                && p.dimension().equals(dimension)
                && now - p.tick() <= EXPIRY_TICKS
                && now >= p.tick()) { // same clock assumption as the expiry check
            // Cleared so the next click begins a new selection.
            pending.remove(owner);
            // Returns the first corner; the caller already holds the second.
            return new Pick(true, Optional.of(p.pos()));
        }
        // Any mismatch overwrites the pending corner. The position is stored immutable so the
        // caller's object cannot change it later.
        pending.put(owner, new Pending(botId, dimension, pos.immutable(), now));
        return new Pick(false, Optional.empty());
    }

    /** Clear every in-flight first corner. */
    public void clearAll() {
        pending.clear();
    }

    /** Drop one owner's first corner. */
    public void clear(UUID owner) {
        pending.remove(owner);
    }

    /** View of the owner's in-flight selection. */
    public Optional<Pending> pendingFor(UUID owner) {
        return Optional.ofNullable(pending.get(owner));
    }
}
