package za.co.weldedor.nerocompanion.ai;

import java.util.EnumSet;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;

import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.SafeSpot;
import za.co.weldedor.nerocompanion.entity.type.CompanionType;

/** Keep near the owner; path toward them, teleport if left far behind. */
public class FollowOwnerGoal extends Goal {

    /** Repath cadence: a steering nudge, not a new path every tick. */
    private static final int REPATH_TICKS = 10;

    private final CompanionEntity companion;
    private int repathIn;

    public FollowOwnerGoal(CompanionEntity companion) {
        this.companion = companion;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    /** Follow distance from the type's goal weights, 3 blocks by default. */
    private double followDistance() {
        CompanionType type = companion.typeDef();
        return type == null ? 3.0 : type.goalWeights().followDistance();
    }

    /** Teleport distance from the type's goal weights, 16 blocks by default. */
    private double teleportDistance() {
        CompanionType type = companion.typeDef();
        return type == null ? 16.0 : type.goalWeights().teleportDistance();
    }

    /**
     * The goal starts beyond follow distance plus this buffer and stops inside follow distance.
     * With the 3-block default it starts past 5 blocks and stops within 3, so it does not flicker
     * on and off at one edge.
     */
    private static final double CLOSE_IN_BUFFER = 2.0;

    @Override
    public boolean canUse() {
        ServerPlayer owner = companion.owner();
        // A spectator owner only blocks starting; canContinueToUse does not check it. A perched
        // companion never follows.
        if (owner == null || owner.level() != companion.level() || owner.isSpectator() || companion.isPerched()) return false;
        double start = followDistance() + CLOSE_IN_BUFFER;
        return companion.distanceToSqr(owner) > start * start;
    }

    /**
     * Stops once within the follow distance, a little closer than the start
     * distance.
     */
    @Override
    public boolean canContinueToUse() {
        ServerPlayer owner = companion.owner();
        if (owner == null || owner.level() != companion.level() || companion.isPerched()) return false;
        double stop = followDistance();
        return companion.distanceToSqr(owner) > stop * stop;
    }

    @Override
    public void start() {
        // Zero makes the first tick path at once, because the pre-decrement takes it to -1.
        repathIn = 0;
    }

    @Override
    public void stop() {
        companion.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true; // the tick() does the owner distance check + repath itself
    }

    /**
     * Looks at the owner every tick but repaths only on a throttle, and
     * teleports near the owner once the gap reaches the teleport distance.
     */
    @Override
    public void tick() {
        ServerPlayer owner = companion.owner();
        if (owner == null) return;
        companion.getLookControl().setLookAt(owner, 10.0f, companion.getMaxHeadXRot());
        // The look target is set every tick. Distance checks, teleport and repath run once per
        // throttled REPATH_TICKS window.
        if (--repathIn > 0) return;
        repathIn = adjustedTickDelay(REPATH_TICKS);

        double teleport = teleportDistance();
        double chase = companion.distanceToSqr(owner);
        // Squared comparison: with the 16-block default, teleport fires at 256 or more.
        if (chase >= teleport * teleport) {
            // If no safe spot is found, nothing moves this round and the next try comes after the
            // throttle.
            tryTeleportNear(owner);
        } else {
            companion.getNavigation().moveTo(owner, 1.0);
        }
    }

    private void tryTeleportNear(ServerPlayer owner) {
        Optional<BlockPos> spot = SafeSpot.find(
                owner.blockPosition(),
                2,
                3,
                1,
                companion::isSafeSpot);
        spot.ifPresent(target -> {
            // Adding 0.5 centres the companion on the block; Y is the block's own floor.
            companion.snapTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5,
                    companion.getYRot(), companion.getXRot());
            // Drops the old path so it does not pull the companion back toward where it was.
            companion.getNavigation().stop();
        });
    }
}
