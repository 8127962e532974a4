package za.co.weldedor.nerocompanion.ai.pet;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.type.CompanionType;
import za.co.weldedor.nerocompanion.fetch.FetchTargets;
import za.co.weldedor.nerocompanion.registry.ModItems;
import za.co.weldedor.nerocompanion.registry.ModSounds;

/**
 * Red ball - the pet's whole interactive loop, one goal: with no ball held it chases the
 * owner's nearest ball lying in the world; with a ball held it returns it to the owner and hands
 * it back. The {@link FetchJob} carried by the pet is the memory, so a ball picked up survives
 * save/reload.
 *
 * <p>Ownership goes through {@link FetchRules} over {@link FetchTargets}, the server's throw
 * registry.
 */
public class PetFetchGoal extends Goal {

    private final CompanionEntity pet;

    /** Nearest fetchable ball picked last scan; null when there is none. */
    @Nullable private ItemEntity ball;
    /** Game tick the current chase began - {@link FetchRules#seekTimedOut} bounds it. */
    private long seekStarted;
    /**
     * Pet tick count before which canUse will not scan again.
     */
    private int nextScan;
    /**
     * Countdown in ticks until the next path request; 0 forces one on the next tick.
     */
    private int nextPath;

    /**
     * MOVE and LOOK are claimed, so other goals wanting either cannot run alongside this one.
     */
    public PetFetchGoal(CompanionEntity pet, CompanionType type) {
        this.pet = pet;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    private boolean carrying() {
        return pet.job() instanceof FetchJob;
    }

    @Override
    public boolean canUse() {
        if (pet.isPerched()) return false;
        ServerPlayer owner = pet.owner();
        if (owner == null || owner.level() != pet.level()) return false;

        // A carrying pet skips the scan throttle and the idle-job check; it only runs while the
        // owner is within return range.
        if (carrying()) return FetchRules.withinReturn(pet.distanceToSqr(owner));

        // Any other job blocks a new chase; the scan runs at most once every 10 ticks.
        if (!pet.job().isNone() || pet.tickCount < this.nextScan) return false;
        this.nextScan = pet.tickCount + 10; // the world scan is cheap but not every tick
        this.ball = findBall(this.pet, owner.getUUID());
        return this.ball != null;
    }

    /** The nearest ball thrown by this owner within the fetch radius. */
    @Nullable
    public static ItemEntity findBall(CompanionEntity pet, UUID owner) {
        if (!(pet.level() instanceof ServerLevel level)) return null;
        long now = level.getGameTime();
        Item ballItem = ModItems.FETCH_BALL.get();
        // Grows the pet's box by 16 blocks each side horizontally and 6 vertically.
        AABB box = pet.getBoundingBox().inflate(16.0, 6.0, 16.0);
        List<ItemEntity> balls = level.getEntitiesOfClass(ItemEntity.class, box,
                it -> it.isAlive() && it.getItem().is(ballItem) && isOwnersBall(it, owner, now));
        // Squared distances are compared; on a tie the first ball found is kept.
        ItemEntity nearest = null;
        double best = Double.MAX_VALUE;
        for (ItemEntity it : balls) {
            double d = pet.distanceToSqr(it);
            if (d < best) {
                best = d;
                nearest = it;
            }
        }
        return nearest;
    }

    /** Whether the server's throw registry lets this owner's pet fetch the ball. */
    private static boolean isOwnersBall(ItemEntity item, UUID owner, long now) {
        // A ball with no registry entry gives a null thrower, and mayFetch decides what that
        // means.
        return FetchRules.mayFetch(owner, FetchTargets.get(item.getUUID(), now)
                .map(FetchTargets.Target::thrower).orElse(null));
    }

    @Override
    public boolean canContinueToUse() {
        ServerPlayer owner = this.pet.owner();
        if (this.pet.isPerched()) return false;
        if (owner == null || owner.level() != this.pet.level()) return false;
        if (carrying()) return FetchRules.withinReturn(this.pet.distanceToSqr(owner));
        // A vanished ball drops the chase; the timeout stops a pointless marathon.
        return this.ball != null && this.ball.isAlive()
                && !FetchRules.seekTimedOut(this.seekStarted, this.pet.level().getGameTime());
    }

    @Override
    public void start() {
        // Mark the pet busy for the chase.
        this.pet.setWorking(true);
        // Game time, not tickCount, so the timeout is measured on the same clock seekTimedOut is
        // given.
        this.seekStarted = this.pet.level().getGameTime();
        // Zero makes the first tick request a path at once.
        this.nextPath = 0;
    }

    @Override
    public void stop() {
        this.pet.setWorking(false);
        this.pet.getNavigation().stop();
        this.ball = null;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true; // throttled path + look below is its own rate limiting
    }

    @Override
    public void tick() {
        ServerPlayer owner = this.pet.owner();
        if (owner == null) return;

        if (carrying()) {
            this.pet.getLookControl().setLookAt(owner, 30f, 30f);
            if (FetchRules.withinDelivery(this.pet.distanceToSqr(owner))) {
                deliver(owner);
            } else if (--this.nextPath <= 0) {
                this.nextPath = 10;
                this.pet.getNavigation().moveTo(owner, 1.2);
            }
            return;
        }

        ItemEntity target = this.ball;
        if (target == null || !target.isAlive()) return; // canContinueToUse already ends this
        this.pet.getLookControl().setLookAt(target, 30f, 30f);

        if (FetchRules.withinPickup(this.pet.distanceToSqr(target))) {
            pickUp(target, owner.getUUID());
        } else if (--this.nextPath <= 0) {
            this.nextPath = 10;
            this.pet.getNavigation().moveTo(target, 1.3);
        }
    }

    private void pickUp(ItemEntity target, UUID owner) {
        // Re-check at the moment of contact: the ball may be spent, or have belonged to another
        // thrower - a pet never steals.
        if (!this.pet.job().isNone() || !isOwnersBall(target, owner, pet.level().getGameTime())) {
            this.ball = null; // rescan, or end
            return;
        }
        // Copied so the job keeps its own stack once the entity is discarded.
        ItemStack stack = target.getItem().copy();
        // The registry entry goes with the entity, so no later lookup finds a ball that no longer
        // exists.
        FetchTargets.remove(target.getUUID());
        target.discard(); // the pet carries it now - as its job, not a floating drop
        this.ball = null;
        // From here carrying() is true, so the goal turns into the return leg, and nextPath 0 asks
        // for a path to the owner straight away.
        this.pet.setJob(new FetchJob(stack));
        this.nextPath = 0;
        this.pet.level().playSound(null, this.pet.getX(), this.pet.getY(), this.pet.getZ(),
                ModSounds.FETCH_CATCH.get(), SoundSource.NEUTRAL, 0.6f,
                ModSounds.pitch(this.pet.getRandom()));
    }

    private void deliver(ServerPlayer owner) {
        // Navigation is stopped only when a ball was actually handed back.
        if (handBack(this.pet, owner)) this.pet.getNavigation().stop();
    }

    /** Give a carried ball back to the owner and end the job - the ball re-enters the inventory
     * one way or another ({@code placeItemBackInInventory} overflows at the player's feet).
     * @return whether the pet was carrying one. */
    public static boolean handBack(CompanionEntity pet, ServerPlayer owner) {
        if (!(pet.job() instanceof FetchJob fetch)) return false;
        // The job is cleared before the stack enters the inventory, so the ball is never held by
        // both at once.
        ItemStack stack = fetch.carried().copy();
        pet.setJob(null);
        owner.getInventory().placeItemBackInInventory(stack);
        // Called only after the hand-back, once the job is already null.
        pet.jobDone();
        return true;
    }
}
