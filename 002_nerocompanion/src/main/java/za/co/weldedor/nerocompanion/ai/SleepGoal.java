/*
 * Holds the companion still whenever its effective mode is SLEEP. It claims the move, look and
 * jump flags against other goals, and it stops navigation on start and again every tick. Without
 * an override of canContinueToUse, it ends once the mode leaves SLEEP.
 */
package za.co.weldedor.nerocompanion.ai;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;

import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.CompanionMode;

public class SleepGoal extends Goal {
    private final CompanionEntity companion;

    public SleepGoal(CompanionEntity companion) {
        this.companion = companion;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        return companion.effectiveMode() == CompanionMode.SLEEP;
    }

    @Override
    public void start() {
        companion.getNavigation().stop();
    }

    @Override
    public void tick() {
        companion.getNavigation().stop();
    }
}
