package za.co.weldedor.nerocompanion.scheduler;

/**
 * Pure combination of the companion tick throttle: owner state, distance, energy, and active work decide
 * whether a body runs its full AI, steps every {@value #QUARTER_STRIDE} ticks, or sleeps.
 */
public final class CompanionScheduler {

    /** Ticks between {@link #evaluate} calls per entity — owner-state checks are not per-tick work. */
    public static final int EVALUATION_INTERVAL = 20;

    /** Ticks between scans per entity. */
    public static final int SCAN_INTERVAL = 10;

    /** Step stride for {@link Throttle.State#QUARTER} bodies. */
    public static final int QUARTER_STRIDE = 4;

    private CompanionScheduler() {}

    /**
     * Snapshot of everything the throttle decision depends on.
     *
     * @param hazard a hazard is present; the body sleeps while it lasts
     */
    public record Input(
            boolean hasOwner,
            boolean ownerOnline,
            boolean sameDimension,
            double distanceSq,
            boolean working,
            boolean energyEmpty,
            boolean energyLow,
            boolean homeReachable,
            boolean salvaging,
            boolean hazard) {

        public Input(
                boolean hasOwner,
                boolean ownerOnline,
                boolean sameDimension,
                double distanceSq,
                boolean working,
                boolean energyEmpty,
                boolean energyLow,
                boolean homeReachable,
                boolean salvaging) {
            // The shorter constructors default the missing flags to false: not salvaging, no
            // hazard.
            this(hasOwner, ownerOnline, sameDimension, distanceSq, working, energyEmpty, energyLow, homeReachable,
                    salvaging, false);
        }

        public Input(
                boolean hasOwner,
                boolean ownerOnline,
                boolean sameDimension,
                double distanceSq,
                boolean working,
                boolean energyEmpty,
                boolean energyLow,
                boolean homeReachable) {
            this(hasOwner, ownerOnline, sameDimension, distanceSq, working, energyEmpty, energyLow, homeReachable,
                    false);
        }
    }

    /**
     * Decides how the body ticks this evaluation. First match wins:
     *
     * <ol>
     *   <li>No owner — SLEEP.</li>
     *   <li>Owner offline — SLEEP.</li>
     *   <li>Empty battery — SLEEP.</li>
     *   <li>Low battery with no reachable home — SLEEP.</li>
     *   <li>Hazard — SLEEP.</li>
     *   <li>Other dimension — FULL while salvaging, SLEEP otherwise.</li>
     *   <li>Past {@code sleepDistance} — FULL while salvaging, SLEEP otherwise.</li>
     *   <li>Active work — FULL.</li>
     *   <li>Past {@code throttleDistance} — QUARTER.</li>
     *   <li>Otherwise — FULL.</li>
     * </ol>
     */
    public static Throttle evaluate(Input in, CompanionLimits limits) {
        // Order matters. Owner, battery and hazard checks come first, so salvaging never overrides
        // them; only the dimension and sleep-distance rules yield to salvaging.
        if (!in.hasOwner()) {
            return new Throttle(Throttle.State.SLEEP, Throttle.Reason.NO_OWNER);
        }
        if (!in.ownerOnline()) {
            return new Throttle(Throttle.State.SLEEP, Throttle.Reason.OWNER_OFFLINE);
        }
        if (in.energyEmpty()) {
            return new Throttle(Throttle.State.SLEEP, Throttle.Reason.NO_ENERGY);
        }
        if (in.energyLow() && !in.homeReachable()) {
            return new Throttle(Throttle.State.SLEEP, Throttle.Reason.LOW_ENERGY_NO_HOME);
        }
        if (in.hazard()) {
            return new Throttle(Throttle.State.SLEEP, Throttle.Reason.HAZARD);
        }
        if (!in.sameDimension()) {
            if (in.salvaging()) {
                return new Throttle(Throttle.State.FULL, Throttle.Reason.SALVAGING);
            }
            return new Throttle(Throttle.State.SLEEP, Throttle.Reason.OWNER_OTHER_DIMENSION);
        }
        // Distances are compared squared to avoid a square root. With the defaults, sleep starts
        // past 64*64=4096 and throttling past 32*32=1024. The test is strict, so exactly 32 blocks
        // stays FULL.
        double sleep = limits.sleepDistance();
        double throttle = limits.throttleDistance();
        if (in.distanceSq() > sleep * sleep) {
            if (in.salvaging()) {
                return new Throttle(Throttle.State.FULL, Throttle.Reason.SALVAGING);
            }
            return new Throttle(Throttle.State.SLEEP, Throttle.Reason.TOO_FAR);
        }
        // Work is checked after sleep distance but before throttle distance. A working bot is
        // never thinned to QUARTER, but it still sleeps when too far unless salvaging.
        if (in.working()) {
            return new Throttle(Throttle.State.FULL, Throttle.Reason.WORKING);
        }
        if (in.distanceSq() > throttle * throttle) {
            return new Throttle(Throttle.State.QUARTER, Throttle.Reason.THROTTLED_DISTANCE);
        }
        return new Throttle(Throttle.State.FULL, Throttle.Reason.NEAR_OWNER);
    }

    /** Whether {@code now} has crossed the evaluation interval since {@code lastTick}. */
    public static boolean intervalElapsed(long now, long lastTick) {
        // Compares the elapsed gap. A lastTick later than now gives a negative gap and stays
        // false.
        return now - lastTick >= EVALUATION_INTERVAL;
    }

    /** Evaluation phase for an entity id: the sole covered tick of a {@link #EVALUATION_INTERVAL} cycle. */
    public static boolean isEvaluationTick(long tickCount, int entityId) {
        // The long cast stops int overflow when adding entityId, and floorMod keeps the phase
        // non-negative. Entity 7 evaluates on ticks 13, 33, 53...: (13+7) % 20 == 0.
        return Math.floorMod(tickCount + (long) entityId, EVALUATION_INTERVAL) == 0;
    }

    /** Scan phase for an entity id; {@link #SCAN_INTERVAL} <em>divides</em> {@link #EVALUATION_INTERVAL}, so
     *  the eval/scan phase lattices align. */
    public static boolean isScanTick(long tickCount, int entityId) {
        // Because 10 divides 20, every evaluation tick of an entity is also one of its scan ticks.
        return Math.floorMod(tickCount + (long) entityId, SCAN_INTERVAL) == 0;
    }

    /**
     * Whether a body in {@code state} runs its AI step on this exact game tick. FULL steps every tick;
     * QUARTER on an {@code entityId}-offset lattice so bodies never all wake together; SLEEP never.
     */
    public static boolean stepsAi(Throttle.State state, long tickCount, int entityId) {
        return switch (state) {
            case FULL -> true;
            // Same offset lattice with stride 4: entity 1 steps on ticks 3, 7, 11..., so different
            // ids spread over the four phases.
            case QUARTER -> Math.floorMod(tickCount + (long) entityId, QUARTER_STRIDE) == 0;
            case SLEEP -> false;
        };
    }
}
