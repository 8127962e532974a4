package za.co.weldedor.nerocompanion.mining;

import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;

import za.co.weldedor.nerocompanion.authority.Decision;

public final class MineRules {
    public static final long FE_PER_BLOCK = 120L;
    public static final int SCAN_BUDGET = 256;

    /**
     * Each flag is read by scan; AIR is checked first there, so its harvestable flag never
     * matters. solid() passes every filter and leaves the decision to the authority.
     */
    public record Survey(boolean air, boolean unmineable, boolean filteredOut, boolean harvestable, boolean nearFluid) {
        public static final Survey AIR = new Survey(true, false, false, true, false);

        public static Survey solid() {
            return new Survey(false, false, false, true, false);
        }
    }

    /** Denial reasons that only skip the current block. */
    private static final Set<String> SKIP_REASONS = Set.of(
            Decision.deny("unmineable").reasonKey(),
            Decision.deny("unbreakable").reasonKey(),
            Decision.deny("block_entity").reasonKey());
    /** Denial reasons that pause the job where it stands instead of stopping it. */
    private static final Set<String> PAUSE_REASONS = Set.of(
            Decision.deny("owner_offline").reasonKey(),
            Decision.deny("other_dimension").reasonKey());

    public enum Reaction { BREAK, SKIP, PAUSE, STOP }

    /**
     * Maps a decision to a reaction: allowed breaks, known skip and pause reasons skip or pause, and any other
     * denial stops.
     */
    public static Reaction react(Decision decision) {
        // Allowed wins before any reason lookup. Skip reasons are checked before pause reasons, so
        // a key in both sets would skip.
        if (decision.allowed()) return Reaction.BREAK;
        if (SKIP_REASONS.contains(decision.reasonKey())) return Reaction.SKIP;
        if (PAUSE_REASONS.contains(decision.reasonKey())) return Reaction.PAUSE;
        // Any reason not listed, including new ones, stops the job.
        return Reaction.STOP;
    }

    public enum Kind { TARGET, DONE, CONTINUE, PAUSE, STOP }

    public record Step(Kind kind, MineJob job, String reasonKey) {
    }

    private MineRules() {
    }

    /**
     * One bounded scan: skip dead blocks until a live target, an empty area, the per-scan budget, or a safety
     * event. Bounded resumable work — the bot resumes exactly where it looked when the budget was spent, and
     * never breaks a block this call did not also vouch for.
     */
    public static Step scan(MineJob job,
                            Function<BlockPos, Survey> survey,
                            Function<BlockPos, Decision> authority,
                            int budget) {
        MineJob j = job;
        // A budget of zero or less looks at nothing and returns DONE or CONTINUE for the unchanged
        // job.
        for (int looked = 0; looked < budget; looked++) {
            if (j.finished()) {
                return new Step(Kind.DONE, j, "");
            }
            BlockPos pos = j.current();
            Survey s = survey.apply(pos);
            // Air is passed, not skipped, and never reaches the authority.
            if (s.air()) {
                j = j.pass();
                continue;
            }
            if (s.unmineable() || s.filteredOut() || !s.harvestable() || s.nearFluid()) {
                j = j.skip();
                continue;
            }
            // The authority is only asked about blocks that survived the survey, so its denials
            // concern live candidates only.
            Decision d = authority.apply(pos);
            switch (react(d)) {
                case BREAK -> {
                    // The job is returned still pointing at this block, so the caller breaks the
                    // block it was handed and advances afterwards.
                    return new Step(Kind.TARGET, j, "");
                }
                case SKIP -> j = j.skip();
                case PAUSE -> {
                    return new Step(Kind.PAUSE, j, d.reasonKey());
                }
                default -> {
                    return new Step(Kind.STOP, j, d.reasonKey());
                }
            }
        }
        // The budget is spent; CONTINUE carries the position to resume from.
        return new Step(j.finished() ? Kind.DONE : Kind.CONTINUE, j, "");
    }

    /** Break time in ticks: speed/hardness/(30 or 100) progress per tick, clamped to 1..1200. */
    public static int breakTicks(float hardness, float toolSpeed, boolean harvests, double speedMultiplier) {
        if (hardness <= 0) {
            return 1; // instant blocks take one swing’s beat, never zero
        }
        // The floors keep perTick above zero. Example: hardness 1.5, speed 1, harvests, multiplier
        // 1 gives 1/45 per tick, so 45 ticks.
        double perTick = Math.max(0.01, toolSpeed) * Math.max(0.1, speedMultiplier)
                / hardness / (harvests ? 30.0 : 100.0);
        // the small epsilon keeps float noise from rounding an exact tick count up by one
        return (int) Math.max(1, Math.min(1200L, (long) Math.ceil((1.0 / perTick) - 1e-9)));
    }

    /** Whether the owner is in the level and within the sleep distance. */
    public static boolean ownerInRange(boolean ownerInLevel, double distanceSq, int sleepDistance) {
        // Widening to double before squaring keeps a large sleepDistance from overflowing int.
        return ownerInLevel && distanceSq <= (double) sleepDistance * sleepDistance;
    }

    /** Break-animation stage (0-9) from accumulated swing time against the expected break time. */
    public static int crackStage(int elapsed, int total) {
        if (total <= 0) {
            return 9;
        }
        // Example: elapsed 5 of 10 gives 5 - 1 = 4. The first 20% of the time shows stage 0, and
        // elapsed at or past total shows 9.
        return Math.max(0, Math.min(9, (int) (10.0 * elapsed / total) - 1));
    }
}
