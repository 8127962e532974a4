package za.co.weldedor.nerocompanion.personality.goal;

import java.util.EnumSet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.personality.ChatterEvent;

/**
 * Sleepy: naps once the owner has stayed in one place for a long while. The nap breaks as soon as the owner
 * moves away from that spot.
 */
public class SleepyGoal extends TraitIdleGoal {
    /**
     * Counted in ticks. At 40 ticks per check, the owner must stay still through 30 checks in a
     * row before a nap starts.
     */
    static final int NAP_AFTER = 1200;
    /** Ticks between checks on the owner. */
    private static final int CHECK = 40;

    private enum Act { NAP, YAWN, ROLL }

    private Act act = Act.NAP;
    private Vec3 ownerAnchor = Vec3.ZERO;
    private int stillTicks;

    public SleepyGoal(CompanionEntity companion) {
        super(companion, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    protected int interval() {
        return CHECK;
    }

    @Override
    protected boolean begin() {
        ServerPlayer owner = owner();
        if (owner == null) {
            return false;
        }
        // How long has the owner sat still? Anything more than a sidestep counts as movement.
        if (owner.position().distanceToSqr(ownerAnchor) < 1.0) {
            stillTicks += CHECK;
        } else {
            stillTicks = 0;
            ownerAnchor = owner.position();
        }

        int bond = bond();
        // Trick: a somersault, on cooldown, and only for companions who trust you by now.
        if (bond >= 3 && trickReady() && chance(0.04F)) {
            trickPlayed();
            act = Act.ROLL;
            duration = 44;
            spin(360.0F, 40);
            say(ChatterEvent.TRICK);
            return true;
        }
        if (stillTicks >= NAP_AFTER) {
            act = Act.NAP;
            // Lasts 300 to 599 ticks.
            duration = 300 + companion.getRandom().nextInt(300);
            companion.getNavigation().stop();
            companion.setNapping(true);
            say(ChatterEvent.IDLE);
            return true;
        }
        if (chance(bond >= 2 ? 0.12F : 0.05F)) {
            act = Act.YAWN;
            duration = 20;
            say(ChatterEvent.IDLE);
            return true;
        }
        return false;
    }

    @Override
    public boolean canContinueToUse() {
        if (!super.canContinueToUse()) {
            return false;
        }
        // A nap ends when the owner moves away from the spot where they sat still.
        ServerPlayer owner = owner();
        // Squared distance, so the owner can drift up to 3 blocks. That is looser than the 1-block
        // stillness test, so small shuffles do not wake the companion.
        return act != Act.NAP || (owner != null && owner.position().distanceToSqr(ownerAnchor) < 9.0);
    }

    @Override
    protected void step() {
        // A roll leaves the head alone so the spin applied in tick() alone sets the yaw.
        if (act == Act.ROLL) {
            return;
        }
        // Let the head drop; nothing is happening anyway.
        Vec3 down = companion.position().add(companion.getViewVector(1.0F).multiply(1, 0, 1)).add(0, -1, 0);
        lookAt(down);
    }

    @Override
    protected void end() {
        if (act == Act.NAP) {
            // Reset so the next nap needs a full NAP_AFTER of stillness again.
            stillTicks = 0;
            companion.setNapping(false);
        }
    }
}
