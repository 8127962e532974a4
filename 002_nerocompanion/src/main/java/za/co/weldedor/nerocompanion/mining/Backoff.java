package za.co.weldedor.nerocompanion.mining;

import java.util.EnumMap;
import java.util.Map;

/**
 * Per-stage cooldown after a failed hand-off: a stage that failed is skipped for a while, the wait doubling with
 * each failure in a row (5 s up to 60 s) until a success clears it.
 */
public final class Backoff {

    static final long BASE_TICKS = 100L;
    static final long MAX_TICKS = 1200L;

    private record Entry(int failures, long until) {
    }

    private final Map<DropRouter.Stage, Entry> entries = new EnumMap<>(DropRouter.Stage.class);

    /** Whether {@code stage} is still waiting out its last failure at {@code gameTime}. */
    public boolean blocked(DropRouter.Stage stage, long gameTime) {
        Entry entry = entries.get(stage);
        // Strictly before: the stage is usable again at exactly the recorded tick.
        return entry != null && gameTime < entry.until();
    }

    /** Records a failure of {@code stage} at {@code gameTime}. */
    public void fail(DropRouter.Stage stage, long gameTime) {
        Entry previous = entries.get(stage);
        int failures = previous == null ? 1 : previous.failures() + 1;
        // Waits run 100, 200, 400, 800, then 1200 ticks from the fifth failure on. Capping the
        // shift at 10 keeps long failure runs from overflowing.
        long wait = Math.min(MAX_TICKS, BASE_TICKS << Math.min(failures - 1, 10));
        entries.put(stage, new Entry(failures, gameTime + wait));
    }

    /** A success: {@code stage} is usable again at once. */
    public void clear(DropRouter.Stage stage) {
        entries.remove(stage);
    }
}
