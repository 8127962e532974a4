package za.co.weldedor.nerocompanion.personality.goal;

import java.util.EnumSet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.personality.ChatterEvent;

/**
 * Shy: trails behind the owner, hides on the owner's far side when a stranger comes
 * near, and peeks at the owner as a T3 trick.
 */
public class ShyGoal extends TraitIdleGoal {
    private enum Act { BEHIND, HIDE, PEEK }

    private Act act = Act.BEHIND;
    private Vec3 point = Vec3.ZERO;

    public ShyGoal(CompanionEntity companion) {
        super(companion, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    protected int interval() {
        return 30;
    }

    @Override
    protected boolean begin() {
        ServerPlayer owner = owner();
        if (owner == null) return false;
        int bond = bond();

        // A stranger within 6 blocks: hide on the owner's far side from them.
        ServerPlayer stranger = strangerWithin(6.0);
        // Hiding outranks everything else and doesn't depend on bond. Bond 2 only adds the remark.
        if (stranger != null && mayMove()) {
            Vec3 away = owner.position().subtract(stranger.position()).multiply(1, 0, 1);
            // If the stranger stands exactly on the owner, +Z is used so normalize never sees a
            // zero vector.
            if (away.lengthSqr() < 1.0E-4) away = new Vec3(0, 0, 1);
            act = Act.HIDE;
            // The hiding spot is 1.8 blocks past the owner on the line from the stranger, with the
            // owner in between.
            point = owner.position().add(away.normalize().scale(1.8));
            duration = 60;
            moveTo(point, 1.1);
            if (bond >= 2) say(ChatterEvent.STRANGER);
            return true;
        }

        // Peek (T3): alternate glancing at the owner and looking away.
        if (bond >= 3 && trickReady() && chance(0.08f)) {
            trickPlayed();
            act = Act.PEEK;
            duration = 32;
            say(ChatterEvent.TRICK);
            return true;
        }

        Vec3 behind = aroundOwner(owner, owner.yBodyRot + 180f, 2.0);
        // The companion moves only when more than 1.5 blocks from the spot behind the owner, so it
        // doesn't jitter once it is close.
        if (companion.position().distanceToSqr(behind) > 1.5 * 1.5 && mayMove()) {
            act = Act.BEHIND;
            point = behind;
            duration = 40;
            moveTo(behind, 0.9);
            return true;
        }
        return false;
    }

    @Override
    protected void step() {
        ServerPlayer owner = owner();
        if (owner == null) return;
        if (act == Act.PEEK) {
            // Every 8 ticks, switch between looking at the owner and looking away from them.
            boolean peek = (ticks / 8) % 2 == 0;
            // The look-away point is the eye plus (companion minus owner), which is straight away
            // from the owner. Over 32 ticks this gives two glances and two look-aways.
            lookAt(peek ? owner.getEyePosition()
                    : companion.getEyePosition().add(companion.position().subtract(owner.position())));
            return;
        }
        lookAt(owner.getEyePosition());
    }

    @Override
    protected void end() {
        companion.getNavigation().stop();
    }
}
