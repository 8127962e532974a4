package za.co.weldedor.nerocompanion.scout;

/**
 * Cadence for the scout scan: a scan never starts within {@link #ORE_TICKS} of the last start, and then
 * starts on an anchor move, a cache invalidation, or a forced refresh — never per tick.
 */
public final class ScanCadence {

    /** Ticks between hostile scans. */
    public static final int HOSTILE_TICKS = 10;

    /** Minimum ticks between ore scan starts. */
    public static final int ORE_TICKS = 40;

    /** Forced refresh of a stable anchor (~10 s). */
    public static final int REFRESH_TICKS = 200;

    /** Sections examined per step while a scan is running — bounds tick cost, not the scan. */
    public static final int SECTIONS_PER_STEP = 4;

    private static final long NEVER = Long.MIN_VALUE / 4;

    private long lastStart = NEVER;
    private long anchor;
    /**
     * -1 means no anchor yet, so the first check counts as moved.
     */
    private int anchorRadius = -1;

    /** Whether a scan should start now: only after {@link #ORE_TICKS} since the last start, and then on an
     *  anchor move, an explicit cache invalidation, or a forced refresh. */
    public boolean shouldStart(long now, long center, int radius, boolean cacheInvalid) {
        long since = now - lastStart;
        // The minimum gap is checked first and holds back even a cache invalidation. After a start
        // at tick 100, nothing starts before 140, and a stable anchor is refreshed from tick 300.
        if (since < ORE_TICKS) {
            return false;
        }
        // center is a packed block position, so any block change or radius change counts as a
        // move.
        boolean moved = anchorRadius < 0 || anchor != center || anchorRadius != radius;
        return moved || cacheInvalid || since >= REFRESH_TICKS;
    }

    /** Stamps a scan start. */
    public void started(long now, long center, int radius) {
        this.lastStart = now;
        this.anchor = center;
        this.anchorRadius = radius;
    }

    /** Drops the stamps so the next check starts a scan immediately. */
    public void reset() {
        this.lastStart = NEVER;
        this.anchorRadius = -1;
    }
}
