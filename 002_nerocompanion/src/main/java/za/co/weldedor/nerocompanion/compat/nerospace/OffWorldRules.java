package za.co.weldedor.nerocompanion.compat.nerospace;

/**
 * Pure rules that turn an {@link OffWorld} snapshot into behaviour, with no
 * game types, so each can be unit-tested without a game bootstrap.
 */
public final class OffWorldRules {

    /** Bounds of the gravity-based flight factor. */
    public static final double MIN_FLIGHT_FACTOR = 0.80D;
    public static final double MAX_FLIGHT_FACTOR = 1.25D;

    private OffWorldRules() {}

    /**
     * The flight multiplier for {@code gravity} relative to Earth's 1.0:
     * {@code 1 / sqrt(gravity)}, clamped to
     * [{@link #MIN_FLIGHT_FACTOR}, {@link #MAX_FLIGHT_FACTOR}]. A non-positive,
     * NaN or infinite reading is treated as Earth-normal.
     */
    public static double flightFactor(double gravity) {
        // The negated comparison also catches NaN, because every comparison with NaN is false.
        if (!(gravity > 0D) || Double.isInfinite(gravity) || gravity == 1.0D) {
            return 1.0D;
        }
        // Examples: gravity 1.21 gives 1/1.1 ≈ 0.91, which is kept. Gravity 0.5 gives ≈ 1.41,
        // clamped to 1.25. Gravity 4 gives 0.5, raised to 0.80.
        double factor = 1.0D / Math.sqrt(gravity);
        return Math.max(MIN_FLIGHT_FACTOR, Math.min(MAX_FLIGHT_FACTOR, factor));
    }

    /** True where the place has radiation and the companion has no radiation shielding. */
    public static boolean sleepsInHazard(OffWorld where, boolean radShielding) {
        return where.radiation() && !radShielding;
    }

}
