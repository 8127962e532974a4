package za.co.weldedor.nerocompanion.bond;

/**
 * Pure level math for the bond points counter. The thresholds are [100, 300, 700, 1500];
 * levels run from 0 to {@link #MAX_LEVEL}. Level-ups are announced through {@link BondEvents}.
 *
 * <p>Levels are only ever computed from points, and {@link #add} saturates, never wraps.
 */
public final class BondLevels {

    /** The highest bond level. */
    public static final int MAX_LEVEL = 4;

    /** Points required to reach levels 1..MAX_LEVEL (level 0 needs none). */
    private static final int[] THRESHOLDS = {100, 300, 700, 1500};

    /** Defense-in-depth clamp: no grant anywhere can push the counter past this. */
    public static final int MAX_POINTS = 1_000_000;

    private BondLevels() {}

    /** The level a point count qualifies for: count of thresholds at or below it (0..MAX). */
    public static int level(int points) {
        int level = 0;
        for (int threshold : THRESHOLDS) {
            // The thresholds ascend, so this counts every threshold met: 750 points gives level 3.
            if (points >= threshold) level++;
        }
        return level;
    }

    /** Points required to reach {@code level} (0 for the base level). */
    public static int threshold(int level) {
        if (level <= 0) return 0;
        // Levels above MAX_LEVEL clamp to the top threshold: threshold(9) is 1500.
        return THRESHOLDS[Math.min(level, MAX_LEVEL) - 1];
    }

    /** Points still needed for the next level, or {@code -1} at the top level. */
    public static int pointsToNext(int points) {
        for (int threshold : THRESHOLDS) {
            // The first unmet threshold decides: 250 points needs 50 more for 300.
            if (points < threshold) return threshold - points;
        }
        return -1;
    }

    /** Saturating add, clamped to {@code [0, MAX_POINTS]} — never wraps, never goes negative. */
    public static int add(int points, int gain) {
        // Summing in long keeps int overflow out; add(999_990, 50) gives 1_000_000, and a large
        // negative gain stops at 0.
        long sum = (long) points + gain;
        return (int) Math.max(0, Math.min(MAX_POINTS, sum));
    }
}
