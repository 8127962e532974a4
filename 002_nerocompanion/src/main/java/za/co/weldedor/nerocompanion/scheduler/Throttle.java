package za.co.weldedor.nerocompanion.scheduler;

/**
 * The scheduler's verdict for one entity on one evaluation tick: how much of its AI to run, and why. The
 * reason is diagnostic; {@link #state()} is what the core acts on.
 */
public record Throttle(State state, Reason reason) {

    /** How much of the body's AI runs this evaluation cycle. */
    public enum State {
        /** AI steps every tick. */
        FULL,
        /** AI steps every {@link CompanionScheduler#QUARTER_STRIDE} ticks (stable {@code entityId} lattice). */
        QUARTER,
        /** AI does not step. */
        SLEEP
    }

    /** Why a verdict landed where it did. */
    public enum Reason {
        /** Owner present, in dimension, within throttle distance, not working — the normal follow case. */
        NEAR_OWNER,
        /** Active work — scheduling never thins work. */
        WORKING,
        /** Past the throttle threshold but within sleep distance. */
        THROTTLED_DISTANCE,
        /** Owner not online. */
        OWNER_OFFLINE,
        /** Owner in another dimension and the bot is not salvaging. */
        OWNER_OTHER_DIMENSION,
        /** Past sleep distance and not salvaging. */
        TOO_FAR,
        /** Battery fully empty. */
        NO_ENERGY,
        /** Low battery with no reachable home. */
        LOW_ENERGY_NO_HOME,
        /** Entity has no owner. */
        NO_OWNER,
        /** Salvaging overrides distance and dimension: the body keeps running at full ticks. */
        SALVAGING,
        /** A hazard is present — the body sleeps. */
        HAZARD
    }

    /**
     * True only for SLEEP. A QUARTER body still steps its AI on its lattice ticks and does not
     * count as sleeping. The reason plays no part.
     */
    public boolean sleeping() {
        return state == State.SLEEP;
    }
}
