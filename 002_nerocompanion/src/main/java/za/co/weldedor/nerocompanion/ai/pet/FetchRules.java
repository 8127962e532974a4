package za.co.weldedor.nerocompanion.ai.pet;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Pure decision rules for a pet fetching a thrown item back to its owner. Kept free of any
 * Minecraft/pathfinding types.
 */
public final class FetchRules {

    /** Re-scan for a thrown ball only this many ticks (~0.5s) to keep the search cheap. */
    public static final int SCAN_INTERVAL = 10;
    /** Horizontal range (blocks) the pet looks for a ball from. */
    public static final double SCAN_RADIUS = 16.0D;
    /** Vertical range (blocks) the pet looks for a ball from. */
    public static final double SCAN_HEIGHT = 6.0D;
    /** Within this distance (blocks) of the ball the pet scoops it up. */
    public static final double PICKUP_DISTANCE = 1.5D;
    /** Within this distance (blocks) of the owner the carried ball is handed over. */
    public static final double DELIVER_DISTANCE = 2.0D;
    /** Ticks (~30s) a pet will chase a single ball before giving up. */
    public static final int SEEK_TIMEOUT = 600;
    /** Give up running back if the owner is this far away (blocks). */
    public static final double RETURN_LIMIT = 24.0D;

    private FetchRules() {}

    /** A pet only fetches balls thrown by its own owner — never another player's. */
    public static boolean mayFetch(@Nullable UUID owner, @Nullable UUID thrower) {
        // A null owner never fetches. An untracked ball gives a null thrower, and equals(null) is
        // false, so it is ignored too.
        return owner != null && owner.equals(thrower);
    }

    /** True once the pet has chased a ball longer than it is willing to. */
    public static boolean seekTimedOut(long startedTick, long nowTick) {
        // Inclusive: a chase started at tick 1000 times out at tick 1600, exactly SEEK_TIMEOUT
        // later.
        return nowTick - startedTick >= SEEK_TIMEOUT;
    }

    /** True when the pet is close enough to pick the ball up ({@code distSq} is squared distance). */
    public static boolean withinPickup(double distSq) {
        // Compares squared distances to avoid a square root; 1.5 blocks is 2.25 squared.
        return distSq <= PICKUP_DISTANCE * PICKUP_DISTANCE;
    }

    /** True when the pet is close enough to its owner to hand over the ball ({@code distSq} is squared). */
    public static boolean withinDelivery(double distSq) {
        return distSq <= DELIVER_DISTANCE * DELIVER_DISTANCE;
    }

    /** True while it is still worth running back (owner within {@link #RETURN_LIMIT}, {@code distSq} is squared). */
    public static boolean withinReturn(double distSq) {
        // 24 blocks is 576 squared; beyond that the return trip ends.
        return distSq <= RETURN_LIMIT * RETURN_LIMIT;
    }
}
