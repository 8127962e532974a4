// Stand-in for Minecraft's PathNavigation (net.minecraft.world.entity.ai.navigation): moves a mob straight toward a
// point or an entity, a step a tick at its speed; ground movers jump a block they bump into and give up when stuck.
// Written from the project's calls.
package net.minecraft.world.entity.ai.navigation;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {

    /** The farthest a path may reach, in blocks. */
    private static final double MAX_PATH = 96.0;
    private static final int STUCK_TICKS = 60;

    protected final Mob mob;
    protected final Level level;
    private @Nullable Vec3 target;
    private @Nullable Entity following;
    private double speedModifier;
    private double bestDistance;
    private int stuckFor;

    protected PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    /** Whether this navigator moves in all three axes (no gravity). */
    protected abstract boolean flies();

    /**
     * This returns true for any point within 96 blocks because no route is searched, unlike
     * Minecraft's navigation.
     */
    public boolean moveTo(double x, double y, double z, double speed) {
        return start(new Vec3(x, y, z), null, speed);
    }

    public boolean moveTo(Entity entity, double speed) {
        return start(entity.position(), entity, speed);
    }

    public @Nullable Path createPath(Entity entity, int accuracy) {
        return createPath(entity.blockPosition(), accuracy);
    }

    /**
     * The accuracy argument is ignored here and no route around blocks is searched, unlike
     * Minecraft's path finder.
     */
    public @Nullable Path createPath(BlockPos pos, int accuracy) {
        double distance = Math.sqrt(mob.blockPosition().distSqr(pos));
        return distance <= MAX_PATH ? new Path(pos, (float) distance) : null;
    }

    private boolean start(Vec3 point, @Nullable Entity entity, double speed) {
        if (mob.position().distanceTo(point) > MAX_PATH) {
            stop();
            return false;
        }
        boolean sameGoal = target != null && target.distanceToSqr(point) < 1.0 && following == entity;
        target = point;
        following = entity;
        speedModifier = speed;
        if (!sameGoal) {
            bestDistance = Double.MAX_VALUE;
            stuckFor = 0;
        }
        return true;
    }

    /** Stops moving on; a flier also stops in the air, as its move control would. */
    public void stop() {
        if (target != null && flies()) {
            mob.setDeltaMovement(Vec3.ZERO);
        }
        target = null;
        following = null;
    }

    public boolean isDone() {
        return target == null;
    }

    public void tick() {
        if (target == null) {
            return;
        }
        if (following != null) {
            if (following.isRemoved() || following.level() != mob.level()) {
                stop();
                return;
            }
            target = following.position();
        }
        Vec3 to = target.subtract(mob.position());
        double distance = flies() ? to.length() : to.horizontalDistance();
        if (distance == 0 || distance < 0.5 && (flies() || Math.abs(to.y) < 1.5)) {
            stop();
            return;
        }
        if (distance < bestDistance - 0.05) {
            bestDistance = distance;
            stuckFor = 0;
        } else if (++stuckFor > STUCK_TICKS) {
            stop();
            return;
        }
        // Speed goes straight into the mob's motion here, where Minecraft steers through the mob's
        // move control instead.
        double step = Math.min(distance, speedModifier * mob.getAttributeValue(
                flies() ? Attributes.FLYING_SPEED : Attributes.MOVEMENT_SPEED));
        Vec3 motion = mob.getDeltaMovement();
        if (flies()) {
            Vec3 v = to.scale(step / distance);
            mob.setDeltaMovement(v);
        } else {
            double dx = to.x / distance * step;
            double dz = to.z / distance * step;
            mob.setDeltaMovement(dx, motion.y, dz);
            if (mob.horizontalCollision && mob.onGround()) {
                mob.getJumpControl().jump();
            }
        }
        float yaw = (float) (Mth.atan2(to.z, to.x) * Mth.RAD_TO_DEG) - 90F;
        mob.setYRot(yaw);
        mob.setYBodyRot(yaw);
    }
}
