package za.co.weldedor.nerocompanion.bond;

import java.util.concurrent.atomic.AtomicBoolean;

import za.co.weldedor.nerocompanion.NeroCompanionCommon;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;

/**
 * The one model-side entry for bond points. The persistence layer installs a
 * {@link PointsWriter}; until then grants are dropped with a one-time warning. A level-up
 * fires {@link BondEvents} only AFTER the writer returns.
 */
public final class BondService {

    /** Sets a companion's bond points. */
    @FunctionalInterface
    public interface PointsWriter {
        void set(CompanionEntity companion, int points);
    }

    /**
     * Volatile so a writer installed on one thread is seen by grants on another.
     */
    private static volatile PointsWriter writer;
    private static final AtomicBoolean WARNED = new AtomicBoolean();

    private BondService() {}

    /** Installs the writer; {@code null} uninstalls. */
    public static void useWriter(PointsWriter pointsWriter) {
        writer = pointsWriter;
    }

    /** Whether a writer is installed (false = grants are dropped, with a one-time warning). */
    public static boolean hasWriter() {
        return writer != null;
    }

    /**
     * Grant points to a companion. Positive gains only. Saturates at the clamp; a level-up
     * fires {@link BondEvents}.
     *
     * @return the newly reached level if this grant crossed a threshold, else {@code -1}
     */
    public static int grant(CompanionEntity companion, int gain) {
        if (gain <= 0) return -1;
        // Read once into a local so an uninstall during the grant cannot null it between the check
        // and the set.
        PointsWriter w = writer;
        if (w == null) {
            // Only the first dropped grant logs; later drops stay silent.
            if (WARNED.compareAndSet(false, true)) {
                NeroCompanionCommon.LOGGER.warn("[NeroCompanion] bond points are not being saved: no bond writer is installed");
            }
            return -1;
        }
        int before = companion.bondPoints();
        int after = BondLevels.add(before, gain);
        // At the clamp nothing is written and no event fires.
        if (after == before) return -1; // already at the clamp
        // Written before firing, so listeners reading bondPoints see the new total.
        w.set(companion, after);
        int from = BondLevels.level(before);
        int to = BondLevels.level(after);
        // A jump over several thresholds fires once: 90 + 250 = 340 fires 0 to 2.
        if (to > from) {
            BondEvents.fire(new BondEvents.LevelUp(companion, from, to));
            return to;
        }
        return -1;
    }
}
