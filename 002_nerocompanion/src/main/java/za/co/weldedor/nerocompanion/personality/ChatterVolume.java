package za.co.weldedor.nerocompanion.personality;

/**
 * How chatty a companion is right now, resolved from the chips it wears.
 *
 * <p>A frequency multiplier expressed as the integer fraction {@code numerator / denominator} so
 * cooldowns scale without floating point and stay an exact tick count.
 */
public enum ChatterVolume {
    /** No chatter at all — {@code numerator == 0}; never divide, never roll. */
    SILENT(0, 1),
    /** Hush: a quarter as often. */
    HUSHED(1, 4),
    /** Plain chatter: the shipped cadence. */
    NORMAL(1, 1),
    /** Chatterbox: twice as often (cooldowns halved, idle chance doubled). */
    CHATTY(2, 1);

    /** Frequency {@code numerator / denominator}: at 2/1 everything fires twice as often. */
    private final int numerator;
    private final int denominator;

    /**
     * Every numerator except SILENT's is positive. scaleCooldown divides by it only after
     * returning early for SILENT.
     */
    ChatterVolume(int numerator, int denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    /**
     * Resolve the tier from the fitted-chip flags: silent running is absolute, hush outranks
     * chatterbox.
     */
    public static ChatterVolume of(boolean silentRunning, boolean chatterbox, boolean hush) {
        // The check order is the precedence: silent running, then hush, then chatterbox.
        if (silentRunning) {
            return SILENT;
        }
        if (hush) {
            return HUSHED;
        }
        return chatterbox ? CHATTY : NORMAL;
    }

    /** The fractional frequency (e.g. {@code 0.25} for hush). */
    public double frequency() {
        return numerator / (double) denominator;
    }

    public boolean silent() {
        return this == SILENT;
    }

    /**
     * A base cooldown (ticks) scaled by this volume, truncated: chatty halves, hush quadruples,
     * silent NEVER elapses. Computed in long and clamped to {@link Integer#MAX_VALUE}.
     */
    public int scaleCooldown(int baseTicks) {
        if (silent()) {
            return Integer.MAX_VALUE;
        }
        // The long math prevents overflow, and a negative base counts as 0. Base 400 gives 1600
        // when HUSHED and 200 when CHATTY; base 201 gives 100 when CHATTY (truncated).
        long scaled = Math.max(0, baseTicks) * (long) denominator / numerator;
        return (int) Math.min(Integer.MAX_VALUE, scaled);
    }

    /** An idle trigger chance scaled by this volume, clamped into [0, 1]. */
    public double scaleChance(double baseChance) {
        // The clamp keeps even a large base chance a valid probability.
        return Math.max(0.0D, Math.min(1.0D, baseChance * frequency()));
    }
}
