/*
 * Keeps the companion at its stay anchor. Once it is more than LEASH (2 blocks) away it paths back
 * to the anchor, and it stops when navigation finishes or it arrives. It claims only movement.
 */
package za.co.weldedor.nerocompanion.ai;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import za.co.weldedor.nerocompanion.entity.CompanionEntity;

public class StayGoal extends Goal {
    private static final double LEASH = 2.0;

    private final CompanionEntity companion;

    public StayGoal(CompanionEntity companion) {
        this.companion = companion;
        setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        return companion.position().distanceToSqr(companion.stayAnchor()) > LEASH * LEASH;
    }

    @Override
    public boolean canContinueToUse() {
        // 0.5 is a squared distance, so arrival is within about 0.71 blocks. canUse fires only
        // beyond 2 blocks, so the goal does not restart right after arriving.
        return !companion.getNavigation().isDone()
                && companion.position().distanceToSqr(companion.stayAnchor()) > 0.5;
    }

    @Override
    public void start() {
        Vec3 anchor = companion.stayAnchor();
        companion.getNavigation().moveTo(anchor.x, anchor.y, anchor.z, 1.0);
    }

    @Override
    public void stop() {
        companion.getNavigation().stop();
    }
}
