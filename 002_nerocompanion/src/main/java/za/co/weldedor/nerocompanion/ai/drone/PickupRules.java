package za.co.weldedor.nerocompanion.ai.drone;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.entity.CompanionMode;

/**
 * The drone's ground pickup rules, kept free of world state so they need no
 * Minecraft types. Distance arguments are squared, as the world-side call
 * sites compute them.
 */
public final class PickupRules {

	/** Drone cargo pocket depth. */
	public static final int CARGO_SLOTS = 8;
	/** How far (block units) a drone reaches for ground loot. */
	public static final double PICKUP_RADIUS = 4.0;
	/** Grab reach, block units. */
	public static final double GRAB_DISTANCE = 1.5;
	/** How close (block units) the owner must be for the drone to hand cargo back. */
	public static final double HAND_BACK_DISTANCE = 4.0;
	/** Ticks between pickup scans. */
	public static final int SCAN_TICKS = 10;
	/** Ticks to chase a single item before giving up. */
	public static final int GIVE_UP_TICKS = 100;
	/** Ticks of chasing after navigation has finished before giving up. */
	public static final int STALLED_TICKS = 40;

	private PickupRules() {
	}

	/**
	 * Whether the drone may collect an item entity it has spotted: it must be
	 * alive, past its pickup delay, not another player's death drop, thrown by
	 * nobody or by the owner, and within pickup range.
	 *
	 * @param pickupDelay whether the item's pickup delay is still running
	 */
	public static boolean mayPickUp(boolean alive, boolean pickupDelay, @Nullable UUID thrower,
			@Nullable UUID owner, double distanceSq, boolean anotherPlayersDeathDrop) {
		// An ownerless drone never collects anything, not even items that nobody threw.
		if (!alive || pickupDelay || owner == null) return false;
		if (anotherPlayersDeathDrop) return false;
		// A null thrower passes, so items nobody threw are allowed; only items thrown by someone
		// other than the owner are refused.
		if (thrower != null && !thrower.equals(owner)) return false; // someone else dropped it
		// 16 is PICKUP_RADIUS squared, matching the squared distance argument.
		return distanceSq <= 4.0 * 4.0;
	}

	/**
	 * Whether the drone collects items: a CARRY drone always does, a FOLLOW
	 * drone only when its owner has no room; every other mode does not.
	 */
	public static boolean collects(CompanionMode mode, boolean ownerHasRoom) {
		// Any mode other than CARRY and FOLLOW falls to default and never collects.
		return switch (mode) {
			case CARRY -> true;
			case FOLLOW -> !ownerHasRoom;
			default -> false;
		};
	}

	/**
	 * Whether a FOLLOW drone hands its cargo back: the owner must have room and
	 * be within {@link #HAND_BACK_DISTANCE}.
	 */
	public static boolean handsBack(CompanionMode mode, boolean ownerHasRoom, double ownerDistanceSq) {
		return mode == CompanionMode.FOLLOW && ownerHasRoom
				&& ownerDistanceSq <= HAND_BACK_DISTANCE * HAND_BACK_DISTANCE;
	}

	/**
	 * Whether an item lies within the owner's reach: {@code ownerToItemSq}
	 * against {@link #HAND_BACK_DISTANCE} plus the drone's follow distance
	 * (negative follow distances count as zero).
	 */
	public static boolean withinOwnerReach(double ownerToItemSq, double followDistance) {
		// Example: follow distance 3 gives a reach of 7, compared against 49; follow distance -2
		// gives 4, compared against 16.
		double reach = HAND_BACK_DISTANCE + Math.max(0, followDistance);
		return ownerToItemSq <= reach * reach;
	}

	/** Whether to abandon a pickup run, in whole ticks. {@code arrived} wins everything. */
	public static boolean giveUp(int ticksRunning, boolean navigationDone, boolean arrived) {
		if (arrived) return false; // standing on it: never give up
		// An unfinished run quits at 100 ticks, but once navigation reports done it quits at 40.
		return ticksRunning >= GIVE_UP_TICKS
				|| (navigationDone && ticksRunning >= STALLED_TICKS);
	}
}
