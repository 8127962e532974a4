package za.co.weldedor.nerocompanion.ai.pet;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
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
 * A pet's fetch game — a goal that only runs when its owner is near and no task is assigned. It
 * scans for the owner's thrown {@link ModItems#FETCH_BALL FETCH_BALL}, runs to it, scoops it up, and carries
 * it back; once the pet reaches its owner the ball is tucked into their inventory and the job is cleared
 * via {@code CompanionEntity#jobDone}.
 * <p>
 * The pure decisions live in {@link FetchRules}; this class only applies them to the live world.
 */
public class PetFetchGoal extends Goal {

    private final CompanionEntity pet;
    @Nullable private ItemEntity ball;
    private long seekStarted;
    private int nextScan;
    private int nextPath;

    public PetFetchGoal(CompanionEntity pet, CompanionType type) {
        this.pet = pet;
        // Claims move and look, so goals sharing those flags cannot steer the pet during a fetch.
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    private boolean carrying() {
        return pet.job() instanceof FetchJob;
    }

    @Override
    public boolean canUse() {
        if (pet.isPerched()) return false;
        ServerPlayer owner = pet.owner();
        if (owner == null || owner.level() != pet.level()) return false;
        // A carrying pet skips the scan throttle and the idle check. It resumes the return
        // whenever the owner is within RETURN_LIMIT.
        if (carrying()) return FetchRules.withinReturn(pet.distanceToSqr(owner));
        // Fetch is a spontaneous choice: only while idle — never yank a pet out of a working task.
        if (!pet.job().isNone() || pet.tickCount < nextScan) return false;
        // The next scan time is set before scanning, so a scan that finds nothing still waits
        // SCAN_INTERVAL ticks.
        nextScan = pet.tickCount + FetchRules.SCAN_INTERVAL;
        ball = findBall(pet, owner.getUUID());
        return ball != null;
    }

    /** Finds the nearest live {@link ModItems#FETCH_BALL FETCH_BALL} thrown by the pet's owner, or null. Server-side. */
    public static @Nullable ItemEntity findBall(CompanionEntity pet, UUID owner) {
        // Only a server level is searched; elsewhere no ball is ever found.
        if (!(pet.level() instanceof ServerLevel level)) return null;
        long now = level.getGameTime();
        Item ballItem = ModItems.FETCH_BALL.get();
        AABB box = pet.getBoundingBox().inflate(FetchRules.SCAN_RADIUS, FetchRules.SCAN_HEIGHT, FetchRules.SCAN_RADIUS);
        List<ItemEntity> balls = level.getEntitiesOfClass(ItemEntity.class, box,
                item -> item.isAlive() && item.getItem().is(ballItem) && isOwnersBall(item, owner, now));
        ItemEntity nearest = null;
        double best = Double.MAX_VALUE;
        // Strict less-than keeps the first-listed ball on a distance tie.
        for (ItemEntity item : balls) {
            double d = pet.distanceToSqr(item);
            if (d < best) {
                best = d;
                nearest = item;
            }
        }
        return nearest;
    }

    /** True iff {@code item} is a tracked fetch target thrown by {@code owner}. */
    private static boolean isOwnersBall(ItemEntity item, UUID owner, long now) {
        return FetchRules.mayFetch(owner,
                FetchTargets.get(item.getUUID(), now).map(FetchTargets.Target::thrower).orElse(null));
    }

    @Override
    public boolean canContinueToUse() {
        ServerPlayer owner = pet.owner();
        if (pet.isPerched() || owner == null || owner.level() != pet.level()) return false;
        // While carrying, only the owner's distance ends the goal; SEEK_TIMEOUT applies just to
        // the chase.
        if (carrying()) return FetchRules.withinReturn(pet.distanceToSqr(owner));
        return ball != null && ball.isAlive()
                && !FetchRules.seekTimedOut(seekStarted, pet.level().getGameTime());
    }

    @Override
    public void start() {
        pet.setWorking(true);
        // Game time, not tickCount, because canContinueToUse measures the timeout against game
        // time.
        seekStarted = pet.level().getGameTime();
        // Zero makes the first tick path at once: --0 gives -1.
        nextPath = 0;
    }

    @Override
    public void stop() {
        pet.setWorking(false);
        pet.getNavigation().stop();
        // The FetchJob is left in place, so a carrying pet can resume the return on a later
        // canUse.
        ball = null;
    }

    /** Tick every tick to keep chasing the ball/owner closely. */
    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        ServerPlayer owner = pet.owner();
        if (owner == null) return;
        if (carrying()) {
            pet.getLookControl().setLookAt(owner, 30.0F, 30.0F);
            if (FetchRules.withinDelivery(pet.distanceToSqr(owner))) {
                deliver(owner);
            } else if (--nextPath <= 0) {
                // 10 ticks between path requests while heading to the owner.
                nextPath = 10; // repath ~2x/sec — the owner keeps moving
                pet.getNavigation().moveTo(owner, 1.2D);
            }
            return;
        }
        ItemEntity target = ball;
        // With the ball gone, nothing is done here; canContinueToUse ends the goal.
        if (target == null || !target.isAlive()) return;
        pet.getLookControl().setLookAt(target, 30.0F, 30.0F);
        if (FetchRules.withinPickup(pet.distanceToSqr(target))) {
            pickUp(target, owner.getUUID());
        } else if (--nextPath <= 0) {
            nextPath = 10;
            pet.getNavigation().moveTo(target, 1.3D);
        }
    }

    /** Takes the ball into a {@link FetchJob} and consumes the entity. Re-checks it is still the owner's ball,
     *  and bails (dropping the stale target) if the pet became busy since the ball was found. */
    private void pickUp(ItemEntity target, UUID owner) {
        // Checked again because the pet may have taken a job, or the ball's tracking may have
        // changed, since findBall.
        if (!pet.job().isNone() || !isOwnersBall(target, owner, pet.level().getGameTime())) {
            ball = null;
            return;
        }
        // Copied before discard so the job holds its own stack, independent of the removed entity.
        ItemStack stack = target.getItem().copy();
        FetchTargets.remove(target.getUUID());
        target.discard();
        ball = null;
        pet.setJob(new FetchJob(stack));
        // The return trip paths on the very next tick.
        nextPath = 0;
        pet.level().playSound(null, pet.getX(), pet.getY(), pet.getZ(),
                ModSounds.FETCH_CATCH.get(), SoundSource.NEUTRAL, 0.6F, ModSounds.pitch(pet.getRandom()));
    }

    /** Hands the carried ball to {@code owner} and completes the fetch. */
    private void deliver(ServerPlayer owner) {
        // Navigation stops only when a ball was actually handed back.
        if (handBack(pet, owner)) pet.getNavigation().stop();
    }

    /**
     * Hands a pet's carried Fetch Ball to {@code owner} and completes the fetch. No-op ({@code false}) if the
     * pet is not in a {@link FetchJob}.
     */
    public static boolean handBack(CompanionEntity pet, ServerPlayer owner) {
        if (!(pet.job() instanceof FetchJob job)) return false;
        ItemStack stack = job.carried().copy();
        // Clearing the job first means a repeat call fails the instanceof check and returns false,
        // so the ball is never given twice.
        pet.setJob(null);
        owner.getInventory().placeItemBackInInventory(stack, Prediction.SERVER_ONLY);
        pet.jobDone();
        return true;
    }
}
