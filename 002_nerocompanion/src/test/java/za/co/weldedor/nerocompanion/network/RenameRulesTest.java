/*
 * Checks RenameRules.decide, which compares a requested name with the current one after cleanup
 * and asks a verdict whether to filter it.
 */
package za.co.weldedor.nerocompanion.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Optional;

import org.junit.jupiter.api.Test;

import za.co.weldedor.nerocompanion.network.RenameRules.Outcome;
import za.co.weldedor.nerocompanion.network.RenameRules.Result;

class RenameRulesTest {

    private static final RenameRules.Verdict CLEAN = name -> false;

    @Test
    void renameOutcomes() {
        Optional<String> nero = Optional.of("Nero");
        // Only whitespace and a § format code is left, which counts as no name and matches the
        // empty current name.
        assertEquals(new Result(Outcome.SAME, Optional.empty()), RenameRules.decide(Optional.empty(), " \u00a7k ", CLEAN));
        assertEquals(new Result(Outcome.SAME, nero), RenameRules.decide(nero, "\u00a7cNero ", name -> true));
        // The double space is collapsed before the verdict sees the name, so a verdict that
        // matches only "Bad Word" filters it.
        assertEquals(new Result(Outcome.FILTERED, Optional.empty()),
                RenameRules.decide(nero, "Bad  Word", name -> name.equals("Bad Word")));
    }
}
