package za.co.weldedor.nerocompanion.ai.mining;

import java.util.EnumSet;

import net.minecraft.resources.Identifier;

import za.co.weldedor.nerocompanion.ai.work.WorkGoalFactory;
import za.co.weldedor.nerocompanion.ai.work.WorkGoals;
import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.item.RemoteBlockActions;
import za.co.weldedor.nerocompanion.job.JobCodecs;
import za.co.weldedor.nerocompanion.mining.MineJob;
import za.co.weldedor.nerocompanion.mining.MiningCorners;

/**
 * Registers the Mining Bot's job goal, the {@link #MINE_JOB} codec and the sneak-use
 * corner action, once.
 */
public final class MiningWork {

    /** The work goal id for area mining. */
    public static final Identifier MINE_AREA = Identifier.fromNamespaceAndPath("nerocompanion", "mine_area");

    /** The save-data type id of {@link MineJob}. */
    public static final Identifier MINE_JOB = MineJob.TYPE;

    private static boolean registered;

    private MiningWork() {
    }

    /**
     * Repeated calls register nothing. If a MINE_AREA goal already exists, the codec and corner
     * action are skipped along with it.
     */
    public static synchronized void register() {
        if (registered || WorkGoals.get(MINE_AREA).isPresent()) {
            registered = true;
            return;
        }
        registered = true;
        WorkGoals.register(MINE_AREA, WorkGoalFactory.of(EnumSet.of(CompanionMode.MINE), MineJobGoal::new));
        JobCodecs.register(MINE_JOB, MineJob.CODEC);
        RemoteBlockActions.register(MiningCorners::onSneakUse);
    }
}
