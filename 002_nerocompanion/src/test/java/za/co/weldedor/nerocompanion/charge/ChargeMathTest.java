/*
 * Checks the split of a charger's budget: padPlan over companions' wants, bayPlan over a bay's
 * slot demands.
 */
package za.co.weldedor.nerocompanion.charge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import za.co.weldedor.nerocompanion.charge.ChargeMath.Want;

class ChargeMathTest {

    @Test
    void padServesTheDockedCompanionFirstThenTheNearestFew() {
        // The 450 budget is used up exactly, 20 + 400 + 30, and the last three wants get nothing.
        assertArrayEquals(new long[]{20, 400, 30, 0, 0, 0}, ChargeMath.padPlan(450, List.of(
                new Want(500, false, 2.0), new Want(1_000, true, 0.0), new Want(30, false, 1.0),
                new Want(100, false, 3.5), new Want(0, false, 0.5), new Want(100, true, 2.5))));
        // Even with 10,000 to spare, each of the first four gets only 100 and the fifth gets
        // nothing.
        assertArrayEquals(new long[]{100, 100, 100, 100, 0}, ChargeMath.padPlan(10_000,
                Collections.nCopies(5, new Want(500, false, 1.0))));
        // The 300 is spent exactly: 50 + 200 + 50.
        assertArrayEquals(new long[]{50, 200, 50}, ChargeMath.bayPlan(300, new long[]{50, 500, 100}));
    }
}
