package za.co.weldedor.nerocompanion.carry;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Pure CARRY (picker) decision rules, kept free of game types. The effectful
 * glue — containers, the world, the owner's inventory — lives in
 * {@link CargoOps} and {@code CarryBotEntity}.
 */
public final class CarryRules {
    private CarryRules() {
    }

    /** Default sweep radius when the type has none. */
    public static final int DEFAULT_PICKUP_RADIUS = 8;

    /** Hard cap on the sweep radius; the range bonus extends it and stops here. */
    public static final int MAX_PICKUP_RADIUS = 16;

    /** Auto-deposit fires at or above this inventory fill (≥80%). */
    public static final double AUTO_DEPOSIT_FILL = 0.80D;

    /** Reach to a container block. */
    public static final double REACH = 2.5D;

    /** Range for a bound container. */
    public static final double CONTAINER_RANGE = 64.0D;

    /**
     * Effective sweep radius: the range bonus extends the type radius and
     * {@link #MAX_PICKUP_RADIUS} caps it. A non-positive type radius means
     * {@link #DEFAULT_PICKUP_RADIUS}.
     */
    public static int pickupRadius(int typeRadius, int rangeBonus) {
        int base = typeRadius > 0 ? typeRadius : DEFAULT_PICKUP_RADIUS;
        // For example, type 0 with bonus 12 gives 8 + 12 = 20, capped to 16. A negative bonus
        // counts as 0, and the result is never below 1.
        return Math.max(1, Math.min(MAX_PICKUP_RADIUS, base + Math.max(0, rangeBonus)));
    }

    /** Inventory fill 0..1 from occupied/size slots (a zero-slot inventory reads full). */
    public static double fill(int occupiedSlots, int slots) {
        // For example, 7 of 9 slots gives 0.78. An occupied count above size is clamped to 1.0.
        return slots <= 0 ? 1.0D : Math.max(0.0D, Math.min(1.0D, (double) occupiedSlots / slots));
    }

    /**
     * Time to deposit? On a manual request as soon as anything is carried; with
     * the auto-deposit chip once fill reaches {@link #AUTO_DEPOSIT_FILL}; an empty
     * bot never deposits.
     */
    public static boolean shouldDeposit(int occupiedSlots, int slots,
                                        boolean autoDepositChip, boolean requested) {
        if (occupiedSlots <= 0) return false;
        // A manual request ignores fill. With the chip, 8 of 10 slots (0.80) triggers, but 7 of 9
        // (0.78) does not.
        return requested || (autoDepositChip && fill(occupiedSlots, slots) >= AUTO_DEPOSIT_FILL);
    }

    /**
     * World-side pickup ownership: a live, non-empty stack without pickup delay that is not
     * another player's death drop may be taken when it has no recorded thrower or was thrown
     * by the owner.
     */
    public static boolean mayTake(boolean alive, boolean pickupDelay, boolean empty,
                                  @Nullable UUID thrower, @Nullable UUID owner, boolean anotherPlayersDeathDrop) {
        if (!alive || pickupDelay || empty || anotherPlayersDeathDrop) return false;
        // A stack with a recorded thrower is never taken when the owner is unknown.
        return thrower == null || (owner != null && owner.equals(thrower));
    }

    /** May the bot pick up another stack? Only while it has a free slot. */
    public static boolean mayPickUp(int occupiedSlots, int slots) {
        // A zero-slot inventory never picks up.
        return slots > 0 && occupiedSlots < slots;
    }
}
