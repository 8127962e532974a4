/*
 * Checks that RateLimiter counts each player and message type in its own window keyed by tick, and
 * that links have their own per-minute allowance.
 */
package za.co.weldedor.nerocompanion.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class RateLimiterTest {

    private final RateLimiter limiter = new RateLimiter();
    private final UUID player = UUID.randomUUID();

    private int granted(String type, long tick, int tries) {
        int n = 0;
        for (int i = 0; i < tries; i++) if (limiter.allow(player, type, tick)) n++;
        return n;
    }

    @Test
    void eachTypeHasItsOwnFixedWindow() {
        // 15 tries at tick 100 grant PER_SECOND. Tick 119 still falls in that window for rename,
        // but not for another type or another player. Tick 120 opens a new window.
        assertEquals(RateLimiter.PER_SECOND, granted("rename", 100, 15));
        assertFalse(limiter.allow(player, "rename", 119));
        assertTrue(limiter.allow(player, "recall", 119));
        assertTrue(limiter.allow(UUID.randomUUID(), "rename", 119));
        assertEquals(RateLimiter.PER_SECOND, granted("rename", 120, 15));
        // A tick earlier than the current window also starts a fresh window.
        assertEquals(RateLimiter.PER_SECOND, granted("rename", 50, 15)); // the clock went back

        int links = 0;
        // 20 tries from tick 1000 to 1950, 50 ticks apart, grant LINK_PER_MINUTE; tick 2200, 1200
        // ticks after the first try, is allowed again.
        for (int i = 0; i < 20; i++) if (limiter.allowLink(player, 1_000 + i * 50L)) links++;
        assertEquals(RateLimiter.LINK_PER_MINUTE, links);
        assertTrue(limiter.allowLink(player, 2_200));
    }
}
