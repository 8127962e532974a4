package za.co.weldedor.nerocompanion.compat.nerospace;

/**
 * A snapshot of the off-world conditions for the place a companion is in,
 * derived by {@link NerospaceCompat} and handed to the off-world rules.
 */
public record OffWorld(boolean offEarth, double gravity, boolean radiation) {

    /** Outside space: Earth gravity, no radiation. */
    public static final OffWorld EARTH = new OffWorld(false, 1.0D, false);

    /**
     * A space body whose conditions could not be read: off world, but with
     * Earth gravity and no recognised hazard.
     */
    public static final OffWorld SPACE_UNKNOWN = new OffWorld(true, 1.0D, false);

}
