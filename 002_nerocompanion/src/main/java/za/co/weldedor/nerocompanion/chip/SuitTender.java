package za.co.weldedor.nerocompanion.chip;

/**
 * The Suit Tender's charging maths — pure functions.
 *
 * <h2>The reserve</h2>
 * <p>The helper keeps a reserve it never spends on a suit:
 * <b>{@code lowPercent} + 20% of its capacity</b>, capped at 100%.
 */
public final class SuitTender {

    /// Most FE the tender gives per second.
    public static final long FE_PER_SECOND = 400;

    /// Extra percent of capacity held above {@code lowPercent} before anything is offered to a suit.
    public static final int RESERVE_ABOVE_LOW_PERCENT = 20;

    private SuitTender() {
    }

    /**
     * Everything eligibility depends on, captured before the transfer runs.
     */
    public record Facts(
            boolean chipFitted,
            boolean ownerOnline,
            boolean sameDimension,
            double distanceSq,
            boolean asleep,
            boolean chestHoldsEnergy) {
    }

    /// Whether the tender may serve the suit at all, this second.
    public static boolean eligible(Facts facts, int serviceRange) {
        if (!facts.chipFitted()
                || !facts.ownerOnline()
                || !facts.sameDimension()
                || facts.asleep()
                || !facts.chestHoldsEnergy()) {
            return false;
        }
        // A negative range acts as zero; comparing squared distances avoids a square root.
        double range = Math.max(0, serviceRange);
        return facts.distanceSq() <= range * range;
    }

    /**
     * The energy the helper must keep: {@code flareLowPercent} plus
     * {@link #RESERVE_ABOVE_LOW_PERCENT} percent of {@code capacityFe}.
     */
    public static long reserveFe(long capacityFe, int flareLowPercent) {
        long percent = Math.max(0,
                Math.min(100, Math.max(0, flareLowPercent) + RESERVE_ABOVE_LOW_PERCENT));
        // Example: 10000 FE capacity with a 30% low mark keeps 50%, so 5000 FE. A low mark of 80%
        // or more caps at 100%, so nothing is ever given.
        return Math.max(0, capacityFe) * percent / 100;
    }

    /**
     * How much FE to push this second: {@link #FE_PER_SECOND}, capped by what
     * the helper can spare above its reserve and by {@code itemRoomFe}.
     * 0 when there's nothing to move.
     *
     * @param itemRoomFe FE the suit item can still hold
     */
    public static long feToGive(long storedFe, long capacityFe, int flareLowPercent, long itemRoomFe) {
        long spare = Math.max(0, storedFe) - reserveFe(capacityFe, flareLowPercent);
        if (spare <= 0 || itemRoomFe <= 0) {
            return 0;
        }
        // Example: 6000 stored against that 5000 reserve leaves 1000 spare; 250 of room gives 250,
        // and ample room gives the 400 per-second cap.
        return Math.min(FE_PER_SECOND, Math.min(spare, itemRoomFe));
    }

    /**
     * FE a suit item still has room for, rounded down; 0 for a non-positive rate.
     */
    public static long roomFe(long suitNe, long suitCapacityNe, double neToFe) {
        long roomNe = Math.max(0, suitCapacityNe - Math.max(0, suitNe));
        // Negative stored NE counts as empty; flooring never offers more FE than the suit can
        // take.
        return neToFe <= 0 ? 0 : (long) Math.floor(roomNe * neToFe);
    }

    /**
     * The NE that {@code fe} converts to, rounded down; 0 for a non-positive
     * rate or amount.
     */
    public static long neFor(long fe, double neToFe) {
        if (neToFe <= 0 || fe <= 0) {
            return 0;
        }
        return (long) Math.floor(fe / neToFe);
    }

    /**
     * The FE cost of {@code ne}, rounded up; 0 for a non-positive rate or amount.
     */
    public static long feCost(long ne, double neToFe) {
        if (neToFe <= 0 || ne <= 0) {
            return 0;
        }
        // Rounded up, while neFor rounds down, so no conversion credits more NE than the FE
        // covers.
        return (long) Math.ceil(ne * neToFe);
    }
}
