package za.co.weldedor.nerocompanion.scout;

import java.util.HashSet;
import java.util.Set;

/**
 * Pure rules for danger alerts: a threat within {@link #RANGE} that is behind the owner's look direction
 * counts as danger; alerts are rate-limited by a {@link Cooldown} and only fire for threats that have not
 * already been alerted while they stayed in range ({@link Tracker}).
 */
public final class DangerAlertRules {

    /** Danger radius in blocks. */
    public static final double RANGE = 8.0;

    /** One alert per this many ticks at most (3 s). */
    public static final int COOLDOWN_TICKS = 60;

    /** Ticks between danger checks. */
    public static final int CHECK_TICKS = 10;

    /** Ticks after the owner last hurt a mob during which they still count as in combat. */
    public static final int COMBAT_TICKS = 60;

    /** Whether a threat at offset {@code (dx, dy, dz)} from the owner is danger: within {@link #RANGE} and
     *  behind the owner's horizontal look direction. When the look direction or the horizontal offset is
     *  below 1e-6, the heading is unknown and the threat counts as danger. */
    public static boolean isDanger(
            double lookX, double lookZ, double dx, double dy, double dz) {
        // The range check is 3D on squared lengths, so a threat exactly 8 blocks away is still in
        // range.
        if (dx * dx + dy * dy + dz * dz > RANGE * RANGE) {
            return false;
        }
        double look = Math.sqrt(lookX * lookX + lookZ * lookZ);
        double off = Math.sqrt(dx * dx + dz * dz);
        // Guards the cosine below against dividing by near zero.
        if (look < 1.0e-6 || off < 1.0e-6) {
            return true;
        }
        // Only a strictly negative cosine counts, meaning more than 90 degrees from the look
        // direction. A threat exactly to the side (dot 0) is not danger. Look (1,0) with threat
        // (-3,0,1) gives dot -3, so it is danger.
        return (lookX * dx + lookZ * dz) / (look * off) < 0.0;
    }

    /** Single-slot cooldown for one owner's alert stream. */
    public static final class Cooldown {

        /**
         * Starting at Long.MIN_VALUE makes the first tryFire always succeed.
         */
        private long nextAllowed = Long.MIN_VALUE;

        /** Claims the slot if the window has passed, arming the next one; false while cooling down. */
        public boolean tryFire(long now) {
            if (now < nextAllowed) {
                return false;
            }
            // The window runs from the successful fire: firing at tick 100 blocks until tick 160.
            nextAllowed = now + COOLDOWN_TICKS;
            return true;
        }
    }

    /** Whether the owner hurt a mob within the last {@link #COMBAT_TICKS} ticks. */
    public static boolean inCombat(int lastHurtMobTimestamp, int ownerTick) {
        // A zero timestamp means no mob was hurt. Hurt at tick 100: ticks 100 to 159 are in
        // combat, 160 is not.
        return lastHurtMobTimestamp > 0 && ownerTick - lastHurtMobTimestamp < COMBAT_TICKS;
    }

    /** Remembers which threats were already alerted while they stayed in range. */
    public static final class Tracker {

        private final Set<Integer> alerted = new HashSet<>();

        /**
         * Runs one check: alerted ids no longer in {@code inRange} are forgotten, so a threat that leaves and
         * returns alerts again. Returns true, remembering all of {@code dangerNames}, when at least one of
         * them was not yet alerted and the cooldown allows firing.
         */
        public boolean check(
                Set<Integer> inRange,
                Set<Integer> dangerNames,
                Cooldown cooldown,
                long now) {
            // Pruning runs even when no alert fires, so a threat that leaves range and comes back
            // is fresh again.
            alerted.retainAll(inRange);
            boolean fresh = false;
            for (Integer id : dangerNames) {
                if (!alerted.contains(id)) {
                    fresh = true;
                    break;
                }
            }
            // Short-circuit order means the cooldown is only consumed when something is fresh.
            // When the cooldown blocks, nothing is recorded, so the same threats alert once the
            // window passes.
            if (!fresh || !cooldown.tryFire(now)) {
                return false;
            }
            // All danger ids are remembered, not just the fresh ones, so already-present threats
            // are not alerted again.
            alerted.addAll(dangerNames);
            return true;
        }
    }

    private DangerAlertRules() {}
}
