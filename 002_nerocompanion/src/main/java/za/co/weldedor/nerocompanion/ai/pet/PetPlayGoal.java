package za.co.weldedor.nerocompanion.ai.pet;

import java.util.EnumSet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.entity.type.CompanionType;

/**
 * A pet's spontaneous play — a goal that wins only when the pet is otherwise idle (not working, not
 * perched, on the ground, by the owner) and a rare dice roll ({@link PlayRules}) hits. It runs one short, finite
 * routine — zoomies, a spin, or a little pounce — then rests for a cooldown before it can play again.
 */
public class PetPlayGoal extends Goal {

    private final CompanionEntity pet;
    private PlayRules.Kind kind = PlayRules.Kind.SPIN;
    private int ticks;
    private int legs;
    private int nextCheck;
    private int restUntil;

    public PetPlayGoal(CompanionEntity pet, CompanionType type) {
        this.pet = pet;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    private boolean ownerNear() {
        ServerPlayer owner = pet.owner();
        return owner != null && owner.level() == pet.level()
                && pet.distanceToSqr(owner) <= PlayRules.NEAR * PlayRules.NEAR;
    }

    @Override
    public boolean canUse() {
        int now = pet.tickCount;
        // restUntil is set in stop, so COOLDOWN follows every play, however it ended.
        if (now < nextCheck || now < restUntil) return false;
        // Set before the gates, so a failed gate still waits CHECK_INTERVAL ticks.
        nextCheck = now + PlayRules.CHECK_INTERVAL;
        if (pet.isPerched() || pet.isWorking() || !pet.onGround() || !ownerNear()) return false;
        if (pet.getRandom().nextInt(PlayRules.CHANCE_IN) != 0) return false; // ~1-in-30 per second => ~every 30s on average
        // A staying pet is never given ZOOMIES.
        kind = PlayRules.pick(pet.getRandom().nextInt(100), pet.mode() == CompanionMode.STAY);
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        // Routines end early by having tick set ticks to DURATION.
        return ticks < PlayRules.DURATION && !pet.isPerched() && !pet.isWorking() && ownerNear();
    }

    @Override
    public void start() {
        ticks = 0;
        legs = 0;
        // The pounce impulse is applied once, at start: 0.25 horizontally toward the owner plus
        // 0.35 upward.
        if (kind == PlayRules.Kind.POUNCE) {
            ServerPlayer owner = pet.owner();
            if (owner != null && pet.onGround()) {
                Vec3 toward = owner.position().subtract(pet.position()).multiply(1, 0, 1);
                // Avoids normalizing a near-zero vector when the owner is directly above or below.
                Vec3 push = toward.lengthSqr() > 1.0E-4D ? toward.normalize().scale(0.25D) : Vec3.ZERO;
                pet.setDeltaMovement(pet.getDeltaMovement().add(push.x, 0.35D, push.z));
            }
        }
    }

    @Override
    public void stop() {
        restUntil = pet.tickCount + PlayRules.COOLDOWN;
        pet.getNavigation().stop();
    }

    /** Tick every tick to drive the routine smoothly. */
    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        ticks++;
        switch (kind) {
            case SPIN -> {
                // 24 degrees per tick is a full turn every 15 ticks, four turns in a 60-tick play.
                float yaw = Mth.wrapDegrees(pet.getYRot() + 24.0F);
                pet.setYRot(yaw);
                pet.yBodyRot = yaw;
                pet.yHeadRot = yaw;
            }
            case ZOOMIES -> {
                // Up to three dashes of 2 to 4.5 blocks in random directions. Each starts only
                // after the previous path is done.
                if (legs < 3 && pet.getNavigation().isDone()) {
                    legs++;
                    double angle = pet.getRandom().nextDouble() * Math.PI * 2.0D;
                    double reach = 2.0D + pet.getRandom().nextDouble() * 2.5D;
                    pet.getNavigation().moveTo(
                            pet.getX() + Math.cos(angle) * reach, pet.getY(),
                            pet.getZ() + Math.sin(angle) * reach, 1.6D);
                } else if (legs >= 3 && pet.getNavigation().isDone()) {
                    ticks = PlayRules.DURATION; // run its legs out, then stop immediately
                }
            }
            case POUNCE -> {
                // The first 12 ticks let the pet leave the ground before landing can end the
                // routine.
                if (ticks > 12 && pet.onGround()) ticks = PlayRules.DURATION; // landed; wrap it up
            }
        }
    }
}
