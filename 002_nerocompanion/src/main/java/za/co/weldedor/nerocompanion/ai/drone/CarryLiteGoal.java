/*
 * Hands carried stacks back to the owner and picks up loose items near the companion into its own
 * cargo. canUse scans at most once every 10 game ticks. Each scan first runs handBack, then,
 * unless the drone is perched, picks the nearest allowed item as the target. tick then walks to
 * that target and grabs it on arrival. Items the goal gives up on, or whose position
 * OwnerAuthority denies, go into a retry memory, so allowed rejects them until it releases them.
 * canContinueToUse re-runs allowed every tick, so a target that vanishes or becomes forbidden ends
 * the goal.
 */
package za.co.weldedor.nerocompanion.ai.drone;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.authority.OwnerAuthority;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.progression.CompanionProgress;
import za.co.weldedor.nerocompanion.salvage.Salvage;

/**
 * Drone carry-lite: grab the nearest {@link ItemEntity} the owner could legally have picked up
 * themselves, into the companion's own {@link CompanionEntity#cargo()}. In Follow mode, carried
 * stacks are handed back to the owner.
 */
public final class CarryLiteGoal extends Goal {
    private final CompanionEntity companion;
    @Nullable private ItemEntity target;
    /**
     * Starting at Long.MIN_VALUE lets the very first canUse call scan at once.
     */
    private long nextScan = Long.MIN_VALUE;
    private long nextRepath;
    /**
     * Counts ticks since start; PickupRules.giveUp reads it to decide when to abandon a target.
     */
    private int running;
    private final RetryMemory failed = new RetryMemory();

    public CarryLiteGoal(CompanionEntity companion) {
        this.companion = companion;
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (!(this.companion.level() instanceof ServerLevel level)) return false;
        long now = level.getGameTime();
        if (now < this.nextScan) return false;
        // The throttle is set before the early returns below, so a failed scan still waits: a scan
        // at tick 100 allows the next one at 110.
        this.nextScan = now + 10L;
        ServerPlayer owner = this.companion.owner();
        if (owner == null || !this.companion.ownerHere()) return false;
        // Runs on every scan, whether or not a target is found afterwards.
        this.handBack(owner);
        // A perched drone hands back but doesn't go looting.
        if (this.companion.isPerched()) return false;
        // Pruning before findTarget lets expired failures become eligible again in this same scan.
        this.failed.prune(now);
        this.target = findTarget(level, owner);
        return this.target != null;
    }

    @Override
    public boolean canContinueToUse() {
        ServerPlayer owner = this.companion.owner();
        return this.target != null && owner != null && this.companion.ownerHere()
            && !this.companion.isPerched() && allowed(this.target, owner);
    }

    @Override
    public void start() {
        this.running = 0;
        this.nextRepath = 0;
        this.companion.setWorking(true);
    }

    @Override
    public void stop() {
        this.target = null;
        this.companion.getNavigation().stop();
        this.companion.setWorking(false);
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        ItemEntity item = this.target;
        if (item == null) return;
        ++this.running;
        this.companion.getLookControl().setLookAt(item, 30f, 30f);
        double dist = this.companion.distanceToSqr(item);
        // 2.25 is a squared distance, so the grab happens within 1.5 blocks.
        if (dist <= 2.25) {
            grab(item);
            // With no target, canContinueToUse turns false and stop halts navigation; the next
            // item waits for the next scan.
            this.target = null;
            return;
        }
        long now = this.companion.level().getGameTime();
        if (PickupRules.giveUp(this.running, this.companion.getNavigation().isDone(), false)) {
            // The item's UUID is recorded so allowed skips it while the retry memory blocks it.
            this.failed.failed(item.getUUID(), now);
            this.target = null;
            return;
        }
        // start resets nextRepath to 0, so the first tick paths immediately; after that a new path
        // is requested every 10 ticks.
        if (now >= this.nextRepath) {
            this.nextRepath = now + 10L;
            // Aims half a block above the item's position.
            this.companion.getNavigation().moveTo(item.getX(), item.getY() + 0.5, item.getZ(), 1.2);
        }
    }

    @Nullable
    private ItemEntity findTarget(ServerLevel level, ServerPlayer owner) {
        // No cargo slots, nothing to grab into.
        if (this.companion.cargoSlots() <= 0) return null;
        ItemEntity best = null;
        double bestDist = Double.MAX_VALUE;
        // The box is the companion's bounding box grown by 4 in every direction; the nearest
        // allowed item by squared distance wins.
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, this.companion.getBoundingBox().inflate(4), e -> true)) {
            double d = this.companion.distanceToSqr(item);
            if (d < bestDist && allowed(item, owner)) {
                best = item;
                bestDist = d;
            }
        }
        // Only the winner is checked against OwnerAuthority; recording a denial means the next
        // scan skips it and can choose another candidate.
        if (best != null && OwnerAuthority.mayEnter(this.companion, level, best.blockPosition()).denied()) {
            this.failed.failed(best.getUUID(), level.getGameTime());
            return null;
        }
        return best;
    }

    /** Could the owner themselves have picked this up? — this goal must never grant a world action
     *  the owner wasn't already allowed. */
    private boolean allowed(ItemEntity item, ServerPlayer owner) {
        ItemStack stack = item.getItem();
        if (stack.isEmpty()) return false;
        Entity thrower = item.getOwner();
        UUID throwerId = thrower == null ? null : thrower.getUUID();
        // Items in the retry memory are rejected before the reach and pickup rules run.
        if (this.failed.blocked(item.getUUID(), this.companion.level().getGameTime())) return false;
        if (!PickupRules.withinOwnerReach(owner.distanceToSqr(item), this.followDistance())) return false;
        if (!PickupRules.mayPickUp(item.isAlive(), item.hasPickUpDelay(), throwerId, this.companion.ownerId(),
            this.companion.distanceToSqr(item), Salvage.isAnotherPlayersDrop(this.companion, item))) return false;
        // Whether the current mode collects depends on whether the owner still has room.
        boolean room = DroneCargo.hasRoom(owner.getInventory(), stack);
        if (!PickupRules.collects(this.companion.effectiveMode(), room)) return false;
        // Even when every rule allows it, the stack must still fit in cargo.
        return this.companion.cargo().canAddItem(stack);
    }

    private double followDistance() {
        // Falls back to 3.0 when the companion has no type definition.
        return this.companion.typeDef() == null ? 3.0 : this.companion.typeDef().goalWeights().followDistance();
    }

    /** Into the companion's own {@link CompanionEntity#cargo()} — never the owner's inventory; whatever
     *  doesn't fit stays on the ground. */
    private void grab(ItemEntity item) {
        if (!item.isAlive() || item.getItem().isEmpty()) return;
        SimpleContainer cargo = this.companion.cargo();
        // A copy is offered, so the item entity keeps its own stack until the remainder is known.
        // For example, with 10 items and room for 6, rest is 4: impulse fires and the entity is
        // left holding 4. If all 10 fit, the entity is discarded; if none fit, it is left
        // untouched.
        ItemStack offered = item.getItem().copy();
        ItemStack rest = cargo.addItem(offered);
        if (rest.getCount() != item.getItem().getCount()) this.companion.impulse(4);
        if (rest.isEmpty()) item.discard();
        else if (rest.getCount() != item.getItem().getCount()) item.setItem(rest);
    }

    /** Hands carried stacks back — only in Follow mode, and only where {@link PickupRules#handsBack}
     *  agrees. Any successful hand-back reports one CARRY contribution to progression. */
    private void handBack(ServerPlayer owner) {
        if (this.companion.effectiveMode() != CompanionMode.FOLLOW) return;
        SimpleContainer cargo = this.companion.cargo();
        if (cargo.isEmpty()) return;
        double distance = this.companion.distanceToSqr(owner);
        boolean gave = false;
        // Each non-empty slot is judged on its own, using the owner's room for that stack and the
        // same squared distance.
        for (int i = 0; i < cargo.getContainerSize(); i++) {
            ItemStack stack = cargo.getItem(i);
            if (stack.isEmpty()) continue;
            if (!PickupRules.handsBack(CompanionMode.FOLLOW, DroneCargo.hasRoom(owner.getInventory(), stack), distance)) continue;
            // The OR keeps any success, so a CARRY contribution is reported once per call however
            // many slots moved.
            gave |= DroneCargo.give(owner, cargo, i);
        }
        if (gave) this.companion.jobDone(CompanionProgress.Work.CARRY);
    }
}
