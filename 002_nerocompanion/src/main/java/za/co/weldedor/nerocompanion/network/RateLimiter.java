package za.co.weldedor.nerocompanion.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The payload-pressure guard. Pure logic over plain values.
 *
 * <p>
 * One fixed window per type per player, so flooding one type does not starve another.
 */
public final class RateLimiter {
    /** Grants per type per player per second. */
    public static final int PER_SECOND = 10;
    private static final int WINDOW_TICKS = 20;
    /** Link grants per player per minute. */
    public static final int LINK_PER_MINUTE = 10;
    public static final String LINK_BUCKET = "link";
    private static final int MINUTE_TICKS = 1_200;

    /** Fixed window start and count, keyed per player per type. */
    private final Map<String, long[]> windows = new HashMap<>();

    /** @return whether this packet may proceed at {@code gameTime}. */
    public synchronized boolean allow(UUID player, String type, long gameTime) {
        return allow(player, type, gameTime, PER_SECOND, WINDOW_TICKS);
    }

    /** The same window under the link budget, in its own bucket. */
    public synchronized boolean allowLink(UUID player, long gameTime) {
        return allow(player, LINK_BUCKET, gameTime, LINK_PER_MINUTE, MINUTE_TICKS);
    }

    private boolean allow(UUID player, String type, long gameTime, int limit, int windowTicks) {
        // Once the map grows large, drop windows that started a minute or more ago.
        if (windows.size() > 4096) {
            // Removal loses nothing, since a window this old would reset below anyway: no budget
            // spans more than 1200 ticks.
            windows.values().removeIf(w -> gameTime - w[0] >= MINUTE_TICKS);
        }
        // One entry per player and type; a new one starts at gameTime with no grants.
        long[] window = windows.computeIfAbsent(player + "|" + type,
                k -> new long[] { gameTime, 0 });
        if (gameTime - window[0] >= windowTicks || gameTime < window[0]) {
            // Fresh window, or the clock jumped back: both mean no history to honour.
            window[0] = gameTime;
            window[1] = 0;
        }
        // Example at the default budget: a window opened at tick 100 grants ten packets through
        // tick 119, refuses the eleventh, and resets at tick 120.
        if (window[1] >= limit) {
            return false;
        }
        window[1]++;
        return true;
    }

    public synchronized void clear() {
        windows.clear();
    }
}
