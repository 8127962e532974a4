package za.co.weldedor.nerocompanion.bond;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import za.co.weldedor.nerocompanion.entity.CompanionEntity;

/**
 * Bond level-up notifications. Listeners run inline, so register them outside any hot path.
 *
 * <p>Fires AFTER the new points are handed to the persistence writer, so a listener reading
 * live state sees the reached level.
 */
public final class BondEvents {

    /** {@code from → to}, always an upward step (a grant that crosses several thresholds fires
     *  once with the full jump). */
    public record LevelUp(CompanionEntity companion, int from, int to) {}

    /**
     * Copy-on-write lets a listener register while fire is iterating; that iteration keeps its
     * snapshot.
     */
    private static final List<Consumer<LevelUp>> LISTENERS = new CopyOnWriteArrayList<>();

    private BondEvents() {}

    /** Register a level-up listener. */
    public static void onLevelUp(Consumer<LevelUp> listener) {
        LISTENERS.add(Objects.requireNonNull(listener));
    }

    static void fire(LevelUp event) {
        for (Consumer<LevelUp> listener : LISTENERS) {
            // A throwing listener stops the remaining listeners and propagates into the grant
            // caller.
            listener.accept(event);
        }
    }
}
