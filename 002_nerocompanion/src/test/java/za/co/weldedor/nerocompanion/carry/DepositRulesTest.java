/*
 * Checks DepositRules with integer stacks: the insert function returns what is left of a stack, so
 * moved is the sum of what each stack lost, and the last argument is the identity.
 */
package za.co.weldedor.nerocompanion.carry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import za.co.weldedor.nerocompanion.authority.Decision;

/** Stacks are plain item counts here. */
class DepositRulesTest {

    private static final List<Integer> CARGO = List.of(10, 0, 3, 7);

    @Test
    void depositAccountsExactlyWhatMoved() {
        // Halving leaves 10→5, 0→0, 3→1, 7→3 by integer division, so 5 + 0 + 2 + 4 = 11 moved.
        DepositRules.Result<Integer> half = DepositRules.deposit(Decision.ALLOW, CARGO, n -> n / 2, n -> n);
        assertEquals(List.of(5, 0, 1, 3), half.remaining());
        assertEquals(11, half.moved());
        assertFalse(half.failed());

        // The insert throws on the 3-stack: the 10 has already moved in full, the failing stack
        // and the 7 after it stay as they were, moved is 10 and failed is set.
        DepositRules.Result<Integer> broken = DepositRules.deposit(Decision.ALLOW, CARGO, n -> {
            if (n == 3) throw new IllegalStateException("full");
            return 0;
        }, n -> n);
        assertEquals(List.of(0, 0, 3, 7), broken.remaining());
        assertEquals(10, broken.moved());
        assertTrue(broken.failed());
    }

    @Test
    void aDeniedGateMovesNothing() {
        // Under a denial the insert function must never run; the cargo comes back unchanged and
        // the reason key is the denial's reason under "authority.nerocompanion.".
        DepositRules.Result<Integer> denied = DepositRules.deposit(Decision.deny("locked"), CARGO, n -> {
            throw new AssertionError("inserted past a denial");
        }, n -> n);
        assertEquals(CARGO, denied.remaining());
        assertTrue(denied.denied());
        assertEquals("authority.nerocompanion.locked", denied.reasonKey());
        assertFalse(denied.movedAny());
        // bind denies "not_container" for a non-container even with an ALLOW gate; for a container
        // it passes the gate's decision through.
        assertEquals(Decision.deny("not_container"), DepositRules.bind(false, Decision.ALLOW));
        assertEquals(Decision.deny("locked"), DepositRules.bind(true, Decision.deny("locked")));
    }
}
