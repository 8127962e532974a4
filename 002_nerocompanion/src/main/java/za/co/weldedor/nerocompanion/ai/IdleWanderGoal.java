package za.co.weldedor.nerocompanion.ai;

import java.util.EnumSet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.entity.Locomotion;
import za.co.weldedor.nerocompanion.entity.type.CompanionType;

/**
 * Leisure stroll near the owner or the stay anchor. Fires on a low per-roll
 * chance from the companion type's {@code GoalWeights}; without an anchor it
 * never starts. {@link ModeController} installs it only in follow and stay
 * modes.
 */
public class IdleWanderGoal extends Goal {

    /**
     * Offsets come from nextInt(9) - 4, so each axis lands -4 to +4 whole blocks from the centre.
     */
    private static final int RADIUS = 4;

    private final CompanionEntity companion;

    public IdleWanderGoal(CompanionEntity companion) {
        this.companion = companion;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // Rolls only while the navigator is idle, so it never replaces a path already running.
        if (companion.isPerched() || !companion.getNavigation().isDone()) return false;
        CompanionType type = companion.typeDef();
        // 0.05 per roll when no type is resolved.
        double chance = type == null ? 0.05 : type.goalWeights().wanderChance();
        return companion.getRandom().nextDouble() < chance && center() != null;
    }

    private Vec3 center() {
        // In stay mode the anchor wins even with the owner close by. A null anchor blocks
        // starting.
        if (companion.mode() == CompanionMode.STAY) {
            return companion.stayAnchor();
        }
        ServerPlayer owner = companion.owner();
        return owner == null || owner.level() != companion.level() ? null : owner.position();
    }

    @Override
    public boolean canContinueToUse() {
        // No timer; it runs until the path ends or fails.
        return !companion.getNavigation().isDone();
    }

    @Override
    public void start() {
        Vec3 center = center();
        // The centre can vanish between canUse and start, for example when the owner changes
        // level. Then no path is set and the idle navigator ends the goal.
        if (center == null) return;
        double x = center.x + companion.getRandom().nextInt(RADIUS * 2 + 1) - RADIUS;
        double z = center.z + companion.getRandom().nextInt(RADIUS * 2 + 1) - RADIUS;
        // Only the flier takes the vertical stroll; on the ground an offset y
        // is just a bad goal (the navigator wants solid footing).
        double y = companion.locomotion()
                == Locomotion.FLYING
                ? center.y + 1 + companion.getRandom().nextInt(3) : center.y;
        companion.getNavigation().moveTo(x, y, z, 0.8);
    }
}
