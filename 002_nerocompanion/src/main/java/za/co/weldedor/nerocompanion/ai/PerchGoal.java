package za.co.weldedor.nerocompanion.ai;

import java.util.EnumSet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;

import za.co.weldedor.nerocompanion.entity.CompanionEntity;

public class PerchGoal extends Goal {
    private static final double NEAR = 3.0;
    // Ticks the owner must stay within NEAR blocks before the companion perches.
    private static final int SETTLE_TICKS = 100;

    private final CompanionEntity companion;
    /**
     * -1 means "not counting". Every failed check resets it, so the owner must stay near for
     * SETTLE_TICKS without a break.
     */
    private long nearSince = -1;

    public PerchGoal(CompanionEntity companion) {
        this.companion = companion;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        ServerPlayer owner = companion.owner();
        // Only a small chassis off cooldown perches, and never on an owner who refuses it.
        if (!companion.isSmallChassis()
                || companion.perchCooldown() > 0
                || owner == null
                || CompanionEntity.ownerRefusesPerch(owner, companion.level())) {
            nearSince = -1;
            return false;
        }
        // The owner must be standing on the ground close by.
        if (!owner.onGround() || companion.distanceToSqr(owner) > NEAR * NEAR) {
            nearSince = -1;
            return false;
        }
        long now = companion.level().getGameTime();
        if (nearSince < 0) {
            nearSince = now;
        }
        // If the owner first settles near at game time 1000, perching can start from 1100, as long
        // as every check in between passed.
        return now - nearSince >= SETTLE_TICKS;
    }

    @Override
    public boolean canContinueToUse() {
        return companion.isPerched()
                && !CompanionEntity.ownerRefusesPerch(companion.owner(), companion.level());
    }

    @Override
    public void start() {
        ServerPlayer owner = companion.owner();
        if (owner != null) {
            companion.startPerch(owner);
        }
    }

    @Override
    public void stop() {
        // Cleared so the next perch needs a fresh settle period.
        nearSince = -1;
        companion.stopPerch();
    }
}
