// Stand-in for Minecraft's LookControl (net.minecraft.world.entity.ai.control): turns a mob's head toward a point.
// Written from the project's calls.
package net.minecraft.world.entity.ai.control;

import org.jetbrains.annotations.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LookControl {

    private final Mob mob;
    private @Nullable Vec3 wanted;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    /**
     * Both limits are ignored and the head snaps at once; Minecraft turns it by at most that much
     * per tick.
     */
    public void setLookAt(Entity entity, float maxYaw, float maxPitch) {
        setLookAt(entity.getX(), entity.getEyeY(), entity.getZ());
    }

    public void setLookAt(double x, double y, double z) {
        wanted = new Vec3(x, y, z);
    }

    /** Faces the wanted point this tick, then forgets it. */
    public void tick() {
        if (wanted == null) {
            return;
        }
        Vec3 to = wanted.subtract(mob.getEyePosition());
        mob.setYHeadRot((float) (Mth.atan2(to.z, to.x) * Mth.RAD_TO_DEG) - 90F);
        mob.setXRot((float) -(Mth.atan2(to.y, to.horizontalDistance()) * Mth.RAD_TO_DEG));
        wanted = null;
    }
}
