/*
 * Gives a bonded companion (tier 1 and up) an occasional glance, on a 40% roll, at a random point
 * 4 blocks out horizontally. The gaze is held for 20 to 49 ticks, and step re-aims at the point
 * each tick.
 */
package za.co.weldedor.nerocompanion.personality.goal;

import java.util.EnumSet;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import za.co.weldedor.nerocompanion.entity.CompanionEntity;

/** Glances at a random point around the companion now and then. */
public class LookAroundGoal extends TraitIdleGoal {
    private Vec3 point = Vec3.ZERO;

    public LookAroundGoal(CompanionEntity companion) {
        super(companion, EnumSet.of(Goal.Flag.LOOK));
    }

    @Override
    protected int interval() {
        return 60; // ~3 s
    }

    @Override
    protected boolean begin() {
        if (bond() < 1 || !chance(0.4f)) return false;
        float yaw = companion.getRandom().nextFloat() * (float) (Math.PI * 2);
        // Since nextDouble is in [0, 1), the vertical offset falls in [-0.8, 1.2) blocks, which
        // tilts the glance upward more often than down.
        double pitch = (companion.getRandom().nextDouble() - 0.4) * 2.0; // mostly ahead, sometimes up
        point = companion.getEyePosition().add(
                Mth.cos(yaw) * 4.0, pitch, Mth.sin(yaw) * 4.0);
        duration = 20 + companion.getRandom().nextInt(30);
        return true;
    }

    @Override
    protected void step() {
        lookAt(point);
    }
}
