/*
 * Tests DeathWindows, which opens a window at a player's death spot and lets that player claim
 * item drops found there while the window is open. Positions are dimension names plus coordinates,
 * and times are ticks. The tests check which drops a window claims, how a shared spot releases
 * claims, and how windows are reused and expired.
 */
package za.co.weldedor.nerocompanion.salvage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import za.co.weldedor.nerocompanion.salvage.DeathWindows.Candidate;
import za.co.weldedor.nerocompanion.salvage.DeathWindows.Window;

class DeathWindowsTest {

    private final DeathWindows windows = new DeathWindows();
    private final UUID alice = UUID.randomUUID();
    private final UUID bob = UUID.randomUUID();

    /**
     * Every drop sits at x and z 0.5 with a random item id; only the dimension, height, age,
     * thrown flag and count vary.
     */
    private static Candidate drop(String dim, double y, int age, boolean thrown, int count) {
        return new Candidate(UUID.randomUUID(), dim, 0.5, y, 0.5, age, thrown, count);
    }

    @Test
    void aWindowClaimsOnlyFreshUnthrownDropsAtItsDeathSpot() {
        // The window opens at (0, 64, 0) at tick 100 and lasts 600 ticks, to 700.
        Window window = windows.open(alice, "overworld", 0, 64, 0, 100, 600);
        Candidate mine = drop("overworld", 65, 0, false, 3);
        // Of the seven drops only the first is claimed. The others are thrown, aged 2, empty, 2.5
        // blocks up, 1 block down, or in another dimension.
        assertEquals(1, windows.claim(window, List.of(mine, drop("overworld", 65, 0, true, 1),
                drop("overworld", 65, 2, false, 1), drop("overworld", 65, 0, false, 0),
                drop("overworld", 66.5, 0, false, 1), drop("overworld", 63, 0, false, 1),
                drop("the_nether", 65, 0, false, 1)), 101));
        // claimedCount reports the claimed drop's count, 3, and claiming the same drop again adds
        // nothing.
        assertEquals(3, windows.claimedCount(alice, mine.itemId()));
        assertEquals(0, windows.claim(window, List.of(mine), 101));
        assertEquals(0, windows.claim(window, List.of(drop("overworld", 65, 0, false, 1)), 102)); // death too old
        // Another player sees the drop as claimed through tick 700, the window's end, and not at
        // 701.
        assertTrue(windows.isClaimedByOther(bob, mine.itemId(), 700));
        assertFalse(windows.isClaimedByOther(bob, mine.itemId(), 701));
    }

    @Test
    void aSharedDeathSpotIsAmbiguousAndReleasesEarlierClaims() {
        Window first = windows.open(alice, "overworld", 0, 64, 0, 100, 600);
        Candidate drop = drop("overworld", 64, 0, false, 1);
        windows.claim(first, List.of(drop), 100);
        // A second death half a block away one tick later makes the spot ambiguous. The second
        // window claims nothing, and releasing the contested drops takes the first player's claim
        // away too.
        Window second = windows.open(bob, "overworld", 0.5, 64, 0.5, 101, 600);
        assertEquals(0, windows.claim(second, List.of(drop("overworld", 64, 0, false, 1)), 101));
        windows.releaseContested(second, List.of(drop), 101);
        assertFalse(windows.isOwners(alice, drop.itemId()));
    }

    @Test
    void aWindowIsReusedWhileOpenInTheSameDimension() {
        Window first = windows.open(alice, "overworld", 0, 64, 0, 100, 600);
        // Reopening in the same dimension while the window is open returns the same window, moves
        // its end to 700 + 600 = 1,300 and adds a second spot.
        assertSame(first, windows.open(alice, "overworld", 9, 64, 9, 700, 600));
        assertEquals(1_300, first.expiresAt());
        assertEquals(2, first.spots().size());
        // Another dimension gets a window of its own. By tick 1,311 the earlier windows have
        // reached their ends (1,300 and 1,310), so opening again makes a new window lasting to
        // 1,321, and expiring at 1,322 leaves the player with none.
        assertNotSame(first, windows.open(alice, "the_nether", 0, 64, 0, 710, 600));
        assertNotSame(windows.active(alice, 1_310).orElseThrow(), windows.open(alice, "the_nether", 0, 64, 0, 1_311, 10));
        windows.expire(1_322);
        assertFalse(windows.holds(alice));
    }
}
