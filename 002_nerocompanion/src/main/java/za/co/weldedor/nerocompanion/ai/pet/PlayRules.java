package za.co.weldedor.nerocompanion.ai.pet;

/**
 * Pure rules for a pet's spontaneous, low-stakes play. Checked once a second and then only played by chance,
 * so it stays rare and unpredictable. Free of Minecraft types (mirrors {@link FetchRules}).
 */
public final class PlayRules {

    /** Re-check for a spontaneous play roll only this many ticks (1s) to stay cheap. */
    public static final int CHECK_INTERVAL = 20;
    /** Once a check passes the ready/idle/near gates, it plays with this 1-in-N chance. */
    public static final int CHANCE_IN = 30;
    /** Ticks to rest after a play so it never machine-guns (~30s). */
    public static final int COOLDOWN = 600;
    /** How long a play routine runs before it ends (ticks, ~3s). */
    public static final int DURATION = 60;
    /** The owner must be within this distance (blocks) for the pet to play. */
    public static final double NEAR = 8.0D;

    private PlayRules() {}

    /** The kinds of little play a pet can start. */
    public enum Kind {
        /** a burst of short dashes around where it stands */
        ZOOMIES,
        /** an in-place spin */
        SPIN,
        /** a small leap toward the owner */
        POUNCE
    }

    /**
     * Picks how a pet plays from one random {@code roll}, reduced with {@link Math#floorMod} into {@code 0..99}.
     * A staying pet doesn't do zoomies; it only spins or pounces.
     */
    public static Kind pick(int roll, boolean staying) {
        // floorMod keeps negative rolls in 0..99, e.g. -1 becomes 99.
        int r = Math.floorMod(roll, 100);
        // A staying pet splits 50/50 between spin and pounce.
        if (staying) return r < 50 ? Kind.SPIN : Kind.POUNCE;
        // Otherwise 0-39 gives zoomies (40%), 40-69 a spin (30%), 70-99 a pounce (30%).
        return r < 40 ? Kind.ZOOMIES : r < 70 ? Kind.SPIN : Kind.POUNCE;
    }
}
