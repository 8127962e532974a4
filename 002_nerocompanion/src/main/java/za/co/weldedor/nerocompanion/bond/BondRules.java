package za.co.weldedor.nerocompanion.bond;

/**
 * The bond points rules: passive presence, petting, and jobs accrue points toward the bond
 * levels ([100, 300, 700, 1500]).
 */
public final class BondRules {

    /** Presence radius: points earn while the owner is within this distance. */
    public static final double NEAR_DISTANCE = 16.0;
    /** Seconds of presence per point. */
    public static final int PRESENCE_SECONDS = 20;
    /**
     * At 20 ticks a second, level 1 (100 points) from presence alone takes about 2000 seconds.
     */
    public static final int POINTS_PER_PRESENCE = 1;

    /** Petting: flat points with their own cooldown so spam mints nothing. */
    public static final int POINTS_PER_PET = 5;
    /**
     * 1200 ticks, one minute at 20 ticks a second.
     */
    public static final int PET_COOLDOWN_TICKS = 20 * 60;

    /** Jobs: a small flat grant per completed work batch, per-bot cooldown. */
    public static final int POINTS_PER_JOB = 2;
    /**
     * 600 ticks, thirty seconds.
     */
    public static final int JOB_COOLDOWN_TICKS = 20 * 30;

    private BondRules() {}
}
