package za.co.weldedor.nerocompanion.personality.goal;

import java.util.EnumSet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.Locomotion;
import za.co.weldedor.nerocompanion.personality.ChatterEvent;

/**
 * Grumpy: holds a bigger personal radius, glares at nearby strangers, and stomps
 * harmlessly (on the ground / downward on aloft bodies) as a T3 trick. Idle, not combat —
 * "grumpy" never means "defends you".
 */
public class GrumpyGoal extends TraitIdleGoal {
    private enum Act { DISTANCE, GLARE, STOMP }

    private Act act = Act.DISTANCE;
    private Vec3 point = Vec3.ZERO;

    public GrumpyGoal(CompanionEntity companion) {
        super(companion, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    protected int interval() {
        return 40; // ~2 s
    }

    @Override
    protected boolean begin() {
        ServerPlayer owner = owner();
        if (owner == null) return false;
        int bond = bond();

        // Glare at a stranger creeping close (≤3 blocks).
        if (bond >= 2) {
            // Glaring comes first, so a nearby stranger preempts both the stomp and the spacing
            // move.
            ServerPlayer stranger = strangerWithin(3.0);
            if (stranger != null) {
                act = Act.GLARE;
                point = stranger.getEyePosition();
                duration = 30;
                say(ChatterEvent.STRANGER);
                return true;
            }
        }

        // Stomp (T3, rare).
        if (bond >= 3 && trickReady() && chance(0.08f)) {
            trickPlayed();
            act = Act.STOMP;
            duration = 18;
            say(ChatterEvent.TRICK);
            return true;
        }

        // Crowding the owner? Move off to a grumble-distance personal space.
        double distance = Math.sqrt(owner.distanceToSqr(companion));
        // The target is 4 blocks from the owner, along the horizontal line from the owner through
        // the companion.
        if (distance < 3.0 && mayMove()) {
            act = Act.DISTANCE;
            Vec3 away = companion.position().subtract(owner.position()).multiply(1, 0, 1);
            // If the companion stands on the owner, the direction is zero-length, and +X is used
            // instead of normalising a zero vector.
            if (away.lengthSqr() < 1.0E-4) away = new Vec3(1, 0, 0);
            point = owner.position().add(away.normalize().scale(4.0));
            duration = 40;
            moveTo(point, 0.8);
            return true;
        }
        // Otherwise stare off to the side, away from where the owner faces.
        if (chance(0.25f)) {
            act = Act.DISTANCE;
            // The offset is 90..269 degrees from the owner's body yaw. For example, at yaw 0
            // (facing +Z), cos gives z <= 0, so the stare point sits behind the owner.
            float ang = (owner.yBodyRot + 90f + companion.getRandom().nextInt(180))
                    * ((float) Math.PI / 180f);
            point = companion.getEyePosition().add(-Mth.sin(ang) * 4.0, 0, Mth.cos(ang) * 4.0);
            duration = 40;
            return true;
        }
        return false;
    }

    @Override
    protected void step() {
        if (act == Act.STOMP) {
            // A stomp happens every 6 ticks, so an 18-tick act gives about three.
            if (ticks % 6 == 1) {
                if (companion.locomotion() == Locomotion.GROUND) {
                    // The jump is requested only on the ground, so no jump is queued mid-air.
                    if (companion.onGround()) companion.getJumpControl().jump();
                } else {
                    // Aloft bodies can't jump the ground way; a downward tap reads as a stomp.
                    companion.setDeltaMovement(companion.getDeltaMovement().add(0, -0.15, 0));
                }
            }
            return;
        }
        lookAt(point);
    }

    @Override
    protected void end() {
        companion.getNavigation().stop();
    }
}
