/*
 * Checks DropRouter's routing order, its choice of unload target, and the per-stage waits kept by
 * Backoff. Item stacks are plain integers; each sink is a counter of remaining room that logs
 * every offer as name:amount.
 */
package za.co.weldedor.nerocompanion.mining;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import za.co.weldedor.nerocompanion.mining.DropRouter.Stage;

class DropRouterTest {

    /** A sink taking up to {@code room} items, recording what it took. */
    private static DropRouter.Sink<Integer> sink(boolean available, int room, List<String> log, String name) {
        // Each sink keeps its own left counter across calls, so room used in one route call is
        // gone for the next.
        return new DropRouter.Sink<>() {
            private int left = room;

            @Override
            public boolean available() {
                return available;
            }

            @Override
            public Integer offer(Integer stack) {
                // Takes min(room, stack) and returns the rest; for example, room 3 and an offer of
                // 6 take 3 and return 3.
                int taken = Math.min(left, stack);
                left -= taken;
                log.add(name + ":" + taken);
                return stack - taken;
            }
        };
    }

    @Test
    void dropsGoToTheCarryBotFirstThenOwnCargoAndOverflowOnward() {
        List<String> log = new ArrayList<>();
        Map<Stage, DropRouter.Sink<Integer>> sinks = new EnumMap<>(Stage.class);
        sinks.put(Stage.OWNER, sink(true, 10, log, "owner"));
        sinks.put(Stage.OWN_CARGO, sink(true, 3, log, "cargo"));
        sinks.put(Stage.BOUND_CONTAINER, sink(false, 10, log, "container"));
        sinks.put(Stage.CARRY_BOT, sink(true, 2, log, "carry"));

        // 8 items: carry takes 2 (6 left), cargo takes 3 (3 left), owner takes 3 (0 left). The
        // unavailable container is never offered anything, and the insertion order of the map does
        // not set the routing order.
        assertEquals(0, DropRouter.route(8, sinks, n -> n == 0));
        assertEquals(List.of("carry:2", "cargo:3", "owner:3"), log);

        log.clear();
        // Everything full: the leftover comes back; a use-up stops the offers.
        assertEquals(4, DropRouter.route(11, sinks, n -> n == 0));
        // The second route of 11 finds carry and cargo full, so owner takes its remaining 7 and 4
        // come back. Routing 0 logs nothing, because the use-up check runs before any offer.
        assertEquals(0, DropRouter.route(0, sinks, n -> n == 0));
        assertEquals(List.of("carry:0", "cargo:0", "owner:7"), log);
    }

    @Test
    void unloadPrefersCarryBotThenContainerThenOwnerAndNeverOwnCargo() {
        assertEquals(Optional.of(Stage.CARRY_BOT), DropRouter.unloadTarget(EnumSet.allOf(Stage.class)));
        assertEquals(Optional.of(Stage.BOUND_CONTAINER),
                DropRouter.unloadTarget(EnumSet.of(Stage.OWNER, Stage.BOUND_CONTAINER, Stage.OWN_CARGO)));
        assertEquals(Optional.of(Stage.OWNER), DropRouter.unloadTarget(EnumSet.of(Stage.OWNER)));
        // OWN_CARGO is never an unload target, even when it is the only stage available.
        assertEquals(Optional.empty(), DropRouter.unloadTarget(EnumSet.of(Stage.OWN_CARGO)));
    }

    @Test
    void backoffDoublesPerFailureUpToItsCapAndClears() {
        Backoff backoff = new Backoff();
        // After one failure at tick 0 a stage is blocked for exactly BASE_TICKS ticks; other
        // stages are not affected.
        assertEquals(false, backoff.blocked(Stage.OWNER, 0));
        backoff.fail(Stage.OWNER, 0);
        assertEquals(true, backoff.blocked(Stage.OWNER, Backoff.BASE_TICKS - 1));
        assertEquals(false, backoff.blocked(Stage.OWNER, Backoff.BASE_TICKS));
        assertEquals(false, backoff.blocked(Stage.CARRY_BOT, 1));

        backoff.fail(Stage.OWNER, 1000);
        // A second failure doubles the wait to 2 × BASE_TICKS, counted from the tick of that
        // failure.
        assertEquals(true, backoff.blocked(Stage.OWNER, 1000 + 2 * Backoff.BASE_TICKS - 1));
        for (int i = 0; i < 8; i++) {
            backoff.fail(Stage.OWNER, 5000);
        }
        // After ten failures in total the wait is capped, so the stage is free again MAX_TICKS
        // after the last failure.
        assertEquals(false, backoff.blocked(Stage.OWNER, 5000 + Backoff.MAX_TICKS));

        backoff.clear(Stage.OWNER);
        assertEquals(false, backoff.blocked(Stage.OWNER, 5001));
    }
}
