package za.co.weldedor.nerocompanion.privacy;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Per-owner throttle on privacy exports — in-memory, so a restart resets it. */
public final class ExportCooldown {

    private final Map<UUID, Long> lastAt = new HashMap<>();

    /** @return seconds remaining when throttled (&gt; 0), else 0 when the export may
     * proceed — in which case the slot is consumed. Expired entries are swept on the
     * way in. */
    public synchronized long tryAcquire(UUID owner, long nowEpochMillis,
                                        long cooldownMillis) {
        // Entries are dropped when their cooldown has passed, or when their time is later than
        // now.
        lastAt.values().removeIf(at -> nowEpochMillis - at >= cooldownMillis
                || nowEpochMillis < at); // a backwards clock jump must not pin a slot
        Long previous = lastAt.get(owner);
        if (previous != null) {
            // Seconds left are rounded up, with a minimum of 1. For example, with a 60000 ms
            // cooldown and 59001 ms elapsed, 999 ms remain, and (999 + 999) / 1000 gives 1.
            return Math.max(1, (cooldownMillis - (nowEpochMillis - previous) + 999) / 1000);
        }
        lastAt.put(owner, nowEpochMillis);
        return 0;
    }

    /** Gives back a slot whose export failed, so the owner can retry. */
    public synchronized void refund(UUID owner) {
        lastAt.remove(owner);
    }

    /** Erasure participation: the owner's entry leaves the table. */
    public synchronized void forget(UUID owner) {
        lastAt.remove(owner);
    }

    public synchronized boolean holds(UUID owner) {
        return lastAt.containsKey(owner);
    }

    public synchronized void clear() {
        lastAt.clear();
    }

    public synchronized int size() {
        return lastAt.size();
    }
}
