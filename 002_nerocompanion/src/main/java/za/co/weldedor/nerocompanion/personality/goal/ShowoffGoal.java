package za.co.weldedor.nerocompanion.personality.goal;

import java.util.EnumSet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.Locomotion;
import za.co.weldedor.nerocompanion.personality.ChatterEvent;

/**
 * Showoff: poses in front of the owner, counts the owner's gaze for its flips (T2),
 * and pulls off a double spin as a rare T3 trick.
 */
public class ShowoffGoal extends TraitIdleGoal {
    private enum Act { POSE, FLIP, TRICK }

    private Act act = Act.POSE;
    private int lookedChecks;

    static final int LOOKED_CHECKS = 4; // consecutive gaze checks before a flip
    private static final long BUSY_MILLIS = 1500L;

    public ShowoffGoal(CompanionEntity companion) {
        super(companion, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    protected int interval() {
        return 50;
    }

    @Override
    protected boolean begin() {
        ServerPlayer owner = owner();
        if (owner == null) return false;
        boolean looked = ownerLooksAtMe();
        // Counts consecutive gaze checks. A single miss resets the count to zero.
        lookedChecks = looked ? lookedChecks + 1 : 0;
        int bond = bond();
        // Near means within 8 blocks (64 squared). Both the trick and the flip require it.
        boolean near = owner.distanceToSqr(companion) < 8.0 * 8.0;

        // The showpiece: the signature double spin (T3, rare).
        if (bond >= 3 && near && trickReady() && chance(0.12f)) {
            trickPlayed();
            act = Act.TRICK;
            duration = 36;
            spin(720f, 32); // two whole showboat turns
            say(ChatterEvent.TRICK);
            return true;
        }
        // Owner kept watching -> a quick flip (T2).
        if (bond >= 2 && lookedChecks >= LOOKED_CHECKS && near && trickReady()) {
            // The gaze count is reset so the next flip needs another full run of gaze checks.
            lookedChecks = 0;
            trickPlayed();
            act = Act.FLIP;
            duration = 20;
            spin(360f, 16);
            say(ChatterEvent.TRICK);
            return true;
        }

        // Default: pose off to one side in front of the owner, only when the owner isn't busy.
        boolean busy = owner.isUsingItem()
                || System.nanoTime() / 1_000_000 - owner.getLastActionTime() < BUSY_MILLIS;
        if (busy || !chance(0.3f)) return false;
        act = Act.POSE;
        duration = 60;
        // The pose spot is 40 degrees to either side of the owner's body yaw, 2.5 blocks out.
        float side = companion.getRandom().nextBoolean() ? 40f : -40f;
        Vec3 front = aroundOwner(owner, owner.yBodyRot + side, 2.5);
        if (companion.locomotion() == Locomotion.FLYING) {
            front = front.add(0, 2.0, 0); // flyers pose higher up
        }
        moveTo(front, 1.0);
        if (chance(0.4f)) say(ChatterEvent.IDLE);
        return true;
    }

    @Override
    protected void step() {
        ServerPlayer owner = owner();
        // Only POSE turns to the owner. FLIP and TRICK leave facing to spin.
        if (owner != null && act == Act.POSE) lookAt(owner.getEyePosition());
    }

    @Override
    protected void end() {
        companion.getNavigation().stop();
    }
}
