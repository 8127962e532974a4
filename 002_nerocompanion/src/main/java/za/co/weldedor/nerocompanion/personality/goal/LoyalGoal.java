package za.co.weldedor.nerocompanion.personality.goal;

import java.util.EnumSet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.personality.ChatterEvent;

/**
 * Loyal: stays close behind the owner, settles in when the owner stands still,
 * and salutes on T3 when the owner looks at it. Protective posture, not protection.
 */
public class LoyalGoal extends TraitIdleGoal {
    private enum Act { CLOSE, SETTLE, SALUTE }

    private Act act = Act.CLOSE;
    private Vec3 lastOwnerPos = Vec3.ZERO;
    private int ownerStillChecks;

    public LoyalGoal(CompanionEntity companion) {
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
        // Drift is measured from the last recorded position, not the previous check. The owner
        // stays "still" until the total move reaches 0.5 block (0.25 squared).
        if (owner.position().distanceToSqr(lastOwnerPos) < 0.25) {
            ownerStillChecks++;
        } else {
            ownerStillChecks = 0;
            lastOwnerPos = owner.position();
        }

        // The stillness counter above is updated on every check, before any branch can return.
        int bond = bond();
        // Owner looks at the companion -> salute (T3).
        if (bond >= 3 && ownerLooksAtMe() && trickReady() && chance(0.35f)) {
            trickPlayed();
            act = Act.SALUTE;
            duration = 20;
            say(ChatterEvent.TRICK);
            return true;
        }

        // Owner standing still a while -> settle in closer at the owner's heels (T2).
        if (bond >= 2 && ownerStillChecks >= 4 && mayMove() && chance(0.5f)) {
            act = Act.SETTLE;
            duration = 60;
            moveTo(aroundOwner(owner, owner.yBodyRot + 150f, 1.2), 0.9);
            return true;
        }

        // Default: stay within ~2.5 blocks, falling in behind the owner.
        if (owner.distanceToSqr(companion) > 2.5 * 2.5 && mayMove()) {
            act = Act.CLOSE;
            duration = 40;
            moveTo(aroundOwner(owner, owner.yBodyRot + 180f, 1.5), 1.0);
            return true;
        }

        // Starts CLOSE without moving. For 30 ticks, step just keeps its eyes on the owner.
        if (chance(0.3f)) {
            act = Act.CLOSE;
            duration = 30;
            return true;
        }
        return false;
    }

    @Override
    protected void step() {
        ServerPlayer owner = owner();
        if (owner == null) return;
        if (act == Act.SALUTE) {
            lookAt(owner.getEyePosition().add(0, 1.5, 0)); // look up above the owner's head
            return;
        }
        lookAt(owner.getEyePosition());
    }

    @Override
    protected void end() {
        companion.getNavigation().stop();
    }
}
