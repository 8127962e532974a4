// Stand-in for Minecraft's TargetGoal (net.minecraft.world.entity.ai.goal.target): a goal that picks the mob's
// attack target. Written from the project's calls.
package net.minecraft.world.entity.ai.goal.target;

import org.jetbrains.annotations.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

public abstract class TargetGoal extends Goal {

    protected final Mob mob;
    protected final boolean mustSee;
    protected @Nullable LivingEntity targetMob;

    public TargetGoal(Mob mob, boolean mustSee) {
        this.mob = mob;
        this.mustSee = mustSee;
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity target = mob.getTarget() != null ? mob.getTarget() : targetMob;
        // Unlike Minecraft, which keeps a target it has not seen for a short while and drops one
        // beyond follow range, this stub drops it as soon as sight is lost and never checks range.
        return target != null && target.isAlive() && (!mustSee || mob.hasLineOfSight(target));
    }

    @Override
    public void start() {
        mob.setTarget(targetMob);
    }

    @Override
    public void stop() {
        mob.setTarget(null);
        targetMob = null;
    }
}
