/*
 * Tests CompanionScheduler's two jobs. evaluate picks a Throttle state and reason from one Input
 * using the first rule that matches, and stepsAi and isEvaluationTick spread bodies over ticks by
 * an entity offset. The cases walk the rules in order, each turning off the earlier rules to reach
 * the next.
 */
package za.co.weldedor.nerocompanion.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import za.co.weldedor.nerocompanion.scheduler.CompanionScheduler.Input;
import za.co.weldedor.nerocompanion.scheduler.Throttle.Reason;
import za.co.weldedor.nerocompanion.scheduler.Throttle.State;

class CompanionSchedulerTest {

    private static final CompanionLimits LIMITS = CompanionLimits.DEFAULTS; // throttle 32, sleep 64

    /**
     * Squares the distance before building the Input, so cases read as plain block distances while
     * evaluate gets squared values; the arguments follow Input's order.
     */
    private static Throttle eval(boolean owner, boolean online, boolean sameDim, double dist, boolean working,
                                 boolean empty, boolean low, boolean home, boolean salvaging, boolean hazard) {
        return CompanionScheduler.evaluate(
                new Input(owner, online, sameDim, dist * dist, working, empty, low, home, salvaging, hazard), LIMITS);
    }

    @Test
    void firstMatchingRuleDecidesHowTheBodyTicks() {
        // No owner, an offline owner, no energy, then low energy with no home all put the body to
        // sleep. Emptiness wins even when a hazard is also set.
        assertEquals(new Throttle(State.SLEEP, Reason.NO_OWNER), eval(false, true, true, 1, true, false, false, true, true, false));
        assertEquals(new Throttle(State.SLEEP, Reason.OWNER_OFFLINE), eval(true, false, true, 1, true, false, false, true, true, false));
        assertEquals(new Throttle(State.SLEEP, Reason.NO_ENERGY), eval(true, true, true, 1, true, true, true, true, true, true));
        assertEquals(new Throttle(State.SLEEP, Reason.LOW_ENERGY_NO_HOME), eval(true, true, true, 1, true, false, true, false, true, true));
        assertEquals(new Throttle(State.SLEEP, Reason.HAZARD), eval(true, true, true, 1, true, false, true, true, true, true));
        // In another dimension the body sleeps unless it is salvaging, which runs FULL even there.
        assertEquals(new Throttle(State.SLEEP, Reason.OWNER_OTHER_DIMENSION), eval(true, true, false, 1, true, false, false, true, false, false));
        assertEquals(new Throttle(State.FULL, Reason.SALVAGING), eval(true, true, false, 1, false, false, false, true, true, false));
        // Past the sleep distance of 64 the body sleeps unless it is salvaging. At exactly 64
        // while working it runs FULL; idle at 33 it runs a quarter of the time; at exactly 32 it
        // runs FULL near the owner, even with low energy.
        assertEquals(new Throttle(State.SLEEP, Reason.TOO_FAR), eval(true, true, true, 65, true, false, false, true, false, false));
        assertEquals(new Throttle(State.FULL, Reason.SALVAGING), eval(true, true, true, 65, false, false, false, true, true, false));
        assertEquals(new Throttle(State.FULL, Reason.WORKING), eval(true, true, true, 64, true, false, false, true, false, false));
        assertEquals(new Throttle(State.QUARTER, Reason.THROTTLED_DISTANCE), eval(true, true, true, 33, false, false, false, true, false, false));
        assertEquals(new Throttle(State.FULL, Reason.NEAR_OWNER), eval(true, true, true, 32, false, false, true, true, false, false));
    }

    @Test
    void quarterBodiesStepOnAnEntityOffsetLattice() {
        int steps = 0;
        // Over 40 ticks with entity offset 3, a quarter body steps only on ticks where the tick
        // modulo QUARTER_STRIDE is 1, ten times in all.
        for (long tick = 0; tick < 40; tick++) {
            if (CompanionScheduler.stepsAi(State.QUARTER, tick, 3)) {
                steps++;
                assertEquals(1, Math.floorMod(tick, CompanionScheduler.QUARTER_STRIDE));
            }
        }
        assertEquals(10, steps);
        // FULL steps on every tick and SLEEP never. With offset 3, evaluation runs on tick 17 but
        // not on tick 18.
        assertTrue(CompanionScheduler.stepsAi(State.FULL, 7, 3));
        assertFalse(CompanionScheduler.stepsAi(State.SLEEP, 0, 0));
        assertTrue(CompanionScheduler.isEvaluationTick(17, 3));
        assertFalse(CompanionScheduler.isEvaluationTick(18, 3));
    }
}
