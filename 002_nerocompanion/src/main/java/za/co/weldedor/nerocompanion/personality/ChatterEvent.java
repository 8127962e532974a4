package za.co.weldedor.nerocompanion.personality;

/**
 * What a companion noticed. Each value pairs with a minimum gap between lines of THAT kind (in
 * addition to the global one in {@link ChatterCadence}).
 */
public enum ChatterEvent {
    /** Deployed. */
    DEPLOY(200),
    /** Dropped into the low battery band. */
    LOW_BATTERY(1200),
    /** Spotted a resource node. */
    ORE_FOUND(400),
    /** A job finished. */
    JOB_DONE(600),
    /** The owner patted them. */
    PETTED(40, true),
    /** Ambient — nothing happening. */
    IDLE(1200),
    /** A stranger came close. */
    STRANGER(600),
    /** A bond milestone landed. */
    BOND_UP(0, true),
    /** A trick resolved successfully. */
    TRICK(400),
    /** Genuine danger; resolves to the shared danger line in {@link ChatterLines}. */
    DANGER(200, true),
    /** The companion noticed a hostile creature. */
    THREAT_SPOTTED(600),
    /** The companion brought down a target. */
    TARGET_DOWN(200);

    /**
     * Ticks at NORMAL volume, scaled by ChatterVolume.scaleCooldown. BOND_UP's 0 means it can fire
     * on every call unless the companion is silent.
     */
    private final int baseCooldown;
    private final boolean skipsGap;

    /**
     * Most events respect the global variety floor.
     */
    ChatterEvent(int baseCooldown) {
        this(baseCooldown, false);
    }

    /**
     * Only PETTED, BOND_UP and DANGER pass true here.
     */
    ChatterEvent(int baseCooldown, boolean skipsGap) {
        this.baseCooldown = baseCooldown;
        this.skipsGap = skipsGap;
    }

    /** True when exempt from the global variety floor. */
    public boolean skipsGap() {
        return skipsGap;
    }

    /** Minimum gap between lines of THIS event at normal volume, in ticks. */
    public int baseCooldown() {
        return baseCooldown;
    }
}
