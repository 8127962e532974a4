/*
 * Makes the companion now and then turn its head toward its owner, using only the LOOK flag so it
 * can run alongside movement goals. Each selector roll has a 2% chance to start it, and only if
 * the owner is in the same level within 8 blocks. It then holds the look for a random span and
 * ends when that span runs out or the owner leaves range.
 */
package za.co.weldedor.nerocompanion.ai;

import java.util.EnumSet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;

import za.co.weldedor.nerocompanion.entity.CompanionEntity;

/**
 * Occasionally glance at the owner while within range, for a short random
 * duration.
 */
public class LookAtOwnerGoal extends Goal {

    private static final double RANGE = 8.0;
    private static final float CHANCE = 0.02f;

    private final CompanionEntity companion;
    private int lookTime;

    public LookAtOwnerGoal(CompanionEntity companion) {
        this.companion = companion;
        this.setFlags(EnumSet.of(Goal.Flag.LOOK));
    }

    private boolean ownerInRange() {
        ServerPlayer owner = companion.owner();
        return owner != null && owner.level() == companion.level()
                && companion.distanceToSqr(owner) <= RANGE * RANGE;
    }

    @Override
    public boolean canUse() {
        return companion.getRandom().nextFloat() < CHANCE && ownerInRange();
    }

    @Override
    public boolean canContinueToUse() {
        return lookTime > 0 && ownerInRange();
    }

    @Override
    public void start() {
        // Picks 40 to 79 ticks, scaled by adjustedTickDelay; tick lowers lookTime by one on each
        // call until canContinueToUse sees zero.
        lookTime = adjustedTickDelay(40 + companion.getRandom().nextInt(40));
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        ServerPlayer owner = companion.owner();
        if (owner != null) {
            companion.getLookControl().setLookAt(owner.getX(), owner.getEyeY(), owner.getZ());
        }
        lookTime--;
    }
}
