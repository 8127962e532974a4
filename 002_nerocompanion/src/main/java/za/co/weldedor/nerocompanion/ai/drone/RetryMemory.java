package za.co.weldedor.nerocompanion.ai.drone;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Remembers items the drone failed to get and keeps them off the table until
 * a backoff deadline passes. Bounded to {@link #MAX_ENTRIES} entries.
 */
public final class RetryMemory {

	public static final int MAX_ENTRIES = 32;
	/** Ticks an unavailable item stays off the table. */
	public static final int BACKOFF_TICKS = 600;

	private final Map<UUID, Long> until = new HashMap<>();

	/** Note a failure ({@code now} is the game-time tick the backoff runs from). */
	public void failed(UUID item, long now) {
		// Pruning first frees expired slots, so eviction only happens when 32 unexpired entries
		// remain.
		prune(now);
		// A repeat failure for a remembered item just pushes its deadline back and never evicts
		// another entry.
		if (until.size() >= MAX_ENTRIES && !until.containsKey(item)) {
			// Evict the entry with the earliest deadline.
			UUID first = null;
			long min = Long.MAX_VALUE;
			for (Map.Entry<UUID, java.lang.Long> e : until.entrySet()) {
				if (e.getValue() < min) { min = e.getValue(); first = e.getKey(); }
			}
			until.remove(first);
		}
		until.put(item, now + BACKOFF_TICKS);
	}

	/** Whether the item is still off the table ({@code now} is the game-time tick). */
	public boolean blocked(UUID item, long now) {
		Long u = until.get(item);
		// The item is unblocked from the deadline tick on, agreeing with prune's >= test.
		return u != null && now < u;
	}

	public void prune(long now) {
		Iterator<Map.Entry<UUID, Long>> it = until.entrySet().iterator();
		while (it.hasNext()) {
			if (now >= it.next().getValue()) {
				it.remove();
			}
		}
	}

	public int size() {
		return until.size();
	}
}
