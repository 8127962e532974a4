/*
 * Checks MineRules.scan, which walks a MineJob's cursor through blocks using a survey per position
 * and an authority answer. It returns a Step whose kind (TARGET, CONTINUE, DONE, PAUSE or STOP)
 * says what the caller should do next, together with the updated job. Also checks how a denial
 * reason maps to a Reaction, and the limits on break time.
 */
package za.co.weldedor.nerocompanion.mining;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

import za.co.weldedor.nerocompanion.authority.Decision;
import za.co.weldedor.nerocompanion.mining.MineRules.Kind;
import za.co.weldedor.nerocompanion.mining.MineRules.Reaction;
import za.co.weldedor.nerocompanion.mining.MineRules.Survey;

class MineRulesTest {

    /** A row of blocks along x, starting at the origin. */
    private static MineJob row(int length) {
        // The area is one block deep and one block tall, so cursor index i is the block at x = i,
        // which is what byX relies on.
        return MineJob.start(Identifier.withDefaultNamespace("overworld"), new MineArea(BlockPos.ZERO, length, 1, 1));
    }

    private static Function<BlockPos, Survey> byX(Survey... surveys) {
        // Picks a survey by the block's x, so the surveys array must have at least as many entries
        // as the row has blocks.
        return pos -> surveys[pos.getX()];
    }

    @Test
    void scanSkipsDeadBlocksAndAsksAuthorityOnlyForTheTarget() {
        List<BlockPos> asked = new ArrayList<>();
        // Blocks 0–4 are not targets and are passed over without asking authority. The scan stops
        // on the first solid block, x = 5, with the cursor still on it, and skipped stays 0.
        MineRules.Step step = MineRules.scan(row(7), byX(Survey.AIR,
                        new Survey(false, true, false, true, false),
                        new Survey(false, false, true, true, false),
                        new Survey(false, false, false, false, false),
                        new Survey(false, false, false, true, true),
                        Survey.solid(), Survey.solid()),
                pos -> {
                    asked.add(pos);
                    return Decision.ALLOW;
                }, MineRules.SCAN_BUDGET);
        assertEquals(Kind.TARGET, step.kind());
        assertEquals(new MineJob(step.job().dimension(), step.job().area(), 5, 0, 4), step.job());
        assertEquals(List.of(new BlockPos(5, 0, 0)), asked);
    }

    @Test
    void denialsSkipPauseOrStopTheJob() {
        Function<BlockPos, Survey> solid = pos -> Survey.solid();
        // Answers are indexed by x. The first two denials skip their blocks (skipped 2).
        // owner_offline at x = 2 pauses with the cursor left on that block, and the reason key is
        // the denial code with authority.nerocompanion. in front.
        Decision[] answers = {Decision.deny("unbreakable"), Decision.deny("block_entity"),
                Decision.deny("owner_offline"), Decision.deny("claim")};
        MineRules.Step paused = MineRules.scan(row(4), solid, pos -> answers[pos.getX()], 10);
        assertEquals(Kind.PAUSE, paused.kind());
        assertEquals("authority.nerocompanion.owner_offline", paused.reasonKey());
        assertEquals(2, paused.job().cursor());
        assertEquals(2, paused.job().skipped());

        // Resuming from the paused job asks about x = 2 again; a claim denial stops the job
        // without moving the cursor.
        MineRules.Step stopped = MineRules.scan(paused.job(), solid, pos -> Decision.deny("claim"), 10);
        assertEquals(Kind.STOP, stopped.kind());
        assertEquals("authority.nerocompanion.claim", stopped.reasonKey());
        assertEquals(2, stopped.job().cursor());

        assertEquals(Reaction.SKIP, MineRules.react(Decision.deny("unmineable")));
        assertEquals(Reaction.PAUSE, MineRules.react(Decision.deny("other_dimension")));
        assertEquals(Reaction.BREAK, MineRules.react(Decision.ALLOW));
    }

    @Test
    void scanStopsAtItsBudgetAndResumesWhereItLooked() {
        Function<BlockPos, Survey> air = pos -> Survey.AIR;
        // A budget of 4 over 6 air blocks gives CONTINUE at cursor 4. A budget of 2 then reaches
        // the end and gives DONE, and air does not count as skipped. Scanning a finished job again
        // still gives DONE.
        MineRules.Step first = MineRules.scan(row(6), air, pos -> Decision.ALLOW, 4);
        assertEquals(Kind.CONTINUE, first.kind());
        assertEquals(4, first.job().cursor());
        MineRules.Step second = MineRules.scan(first.job(), air, pos -> Decision.ALLOW, 2);
        assertEquals(Kind.DONE, second.kind());
        assertEquals(6, second.job().cursor());
        assertEquals(0, second.job().skipped());
        assertEquals(Kind.DONE, MineRules.scan(second.job(), air, pos -> Decision.ALLOW, 1).kind());
    }

    @Test
    void breakTimeDependsOnHarvestingAndStaysInRange() {
        // Here 45 and 150 equal 1.5 × 30 and 1.5 × 100. Zero hardness still takes at least 1 tick,
        // and hardness 50 with a factor of 0.0 is held at 1200.
        assertEquals(45, MineRules.breakTicks(1.5f, 1f, true, 1.0));
        assertEquals(150, MineRules.breakTicks(1.5f, 1f, false, 1.0));
        assertEquals(1, MineRules.breakTicks(0f, 1f, false, 1.0));
        assertEquals(1200, MineRules.breakTicks(50f, 1f, false, 0.0));
    }
}
