/*
 * Gathers loose items near the companion into its cargo and delivers the load to a bound container
 * or to the owner. canUse scans at most once per interval. While the owner is within the
 * configured sleep distance, it either commits to a delivery trip or picks the nearest item it may
 * take, and tick then walks to that item or delivery point. The scan and tick share the depositing
 * flag, the chosen item and the planned stage and point, and stop clears the item and flag so the
 * next scan plans again. Backoff skips a denied, full or unreachable stage for a while, and
 * StuckTracker decides when walking has failed.
 */
package za.co.weldedor.nerocompanion.ai.carry;

import java.util.EnumSet;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import za.co.weldedor.nerocompanion.authority.Decision;
import za.co.weldedor.nerocompanion.authority.OwnerAuthority;
import za.co.weldedor.nerocompanion.carry.CargoOps;
import za.co.weldedor.nerocompanion.carry.CarryRules;
import za.co.weldedor.nerocompanion.carry.DepositRules;
import za.co.weldedor.nerocompanion.chip.ChipEffects;
import za.co.weldedor.nerocompanion.chip.ChipKinds;
import za.co.weldedor.nerocompanion.config.NeroCompanionConfig;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.HomePos;
import za.co.weldedor.nerocompanion.entity.type.CompanionType;
import za.co.weldedor.nerocompanion.entity.types.CarryBotEntity;
import za.co.weldedor.nerocompanion.mining.Backoff;
import za.co.weldedor.nerocompanion.mining.DropRouter;
import za.co.weldedor.nerocompanion.mining.MineRules;
import za.co.weldedor.nerocompanion.mining.StuckTracker;
import za.co.weldedor.nerocompanion.progression.CompanionProgress;
import za.co.weldedor.nerocompanion.salvage.Salvage;

public class CarryGoal extends Goal {
    /**
     * Ticks between scans. A scan that finds nothing also waits this long, endDeposit waits 20 and
     * warnFull waits 40.
     */
    private static final int SCAN_INTERVAL = 10;
    private static final int REPATH_INTERVAL = 10;
    /**
     * An item is skipped if any non-spectator player other than the owner is within 1.5 blocks of
     * its bounding box.
     */
    private static final double OTHER_PLAYER_REACH = 1.5D;
    /**
     * Compared squared, so pickup happens within 1.75 blocks (3.0625 squared).
     */
    private static final double PICKUP_REACH = 1.75D;

    private final CompanionEntity companion;

    /**
     * The target from findItem. It is set to null after each pickup attempt, so canContinueToUse
     * fails and the next item needs a fresh scan.
     */
    private ItemEntity item;
    /**
     * While true, tick runs deposit and canContinueToUse keeps the goal alive whether or not the
     * owner is near.
     */
    private boolean depositing;
    private int nextScanTick;
    private int repathIn;
    /**
     * Judges, at each repath, whether a walk has failed.
     */
    private final StuckTracker stuck = new StuckTracker();
    /**
     * Remembers failures per delivery stage by game time so a failing stage is skipped for a
     * while.
     */
    private final Backoff backoff = new Backoff();
    /**
     * Position at the previous repath, used to measure movement between repaths.
     */
    private Vec3 lastPos = Vec3.ZERO;
    /**
     * Set after the first "full" message and cleared once a scan finds room, so each full spell
     * warns once.
     */
    private boolean warned;

    // Where the current trip delivers: the bound container or the owner.
    // Chosen when planning and held while the robot walks.
    private DropRouter.Stage depositStage;
    /**
     * The fixed target for a container trip. For an owner trip it is only a snapshot, because
     * deliveryPoint rereads the owner.
     */
    private Vec3 depositAt;

    public CarryGoal(CompanionEntity companion, CompanionType type) {
        this.companion = companion;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /** Pickup reach: the type's pickup radius plus the range chip bonus. */
    private int radius() {
        CompanionType def = companion.typeDef();
        // Falls back to a radius of 8 when the companion has no type definition.
        return CarryRules.pickupRadius(def != null ? def.pickupRadius() : 8,
                ChipEffects.rangeBonus(companion.activeChips()));
    }

    // Bound by the type's teleport distance rather than a fixed leash.
    private boolean ownerNear() {
        ServerPlayer owner = companion.owner();
        if (owner == null || owner.level() != companion.level()) {
            return false;
        }
        CompanionType type = companion.typeDef();
        // Without a type the leash is 16 blocks. It is compared squared, so 16 becomes 256.
        double leash = type == null ? 16.0D : type.goalWeights().teleportDistance();
        return companion.distanceToSqr(owner) < leash * leash;
    }

    @Override
    public boolean canUse() {
        if (!(companion.level() instanceof ServerLevel) || companion.isPerched() || companion.tickCount < nextScanTick) {
            return false;
        }
        // The next scan is scheduled before the owner checks, so a failed scan also waits
        // SCAN_INTERVAL ticks.
        nextScanTick = companion.tickCount + SCAN_INTERVAL;
        // Work only while the owner is within the work range.
        if (!ownerInWorkRange()) {
            return false;
        }

        // A delivery is checked before ownerNear, so a trip can start while the owner is beyond
        // the teleport distance but within the work range.
        if (wantsDeposit()) {
            depositing = true;
            return true;
        }
        if (!ownerNear()) {
            return false;
        }
        item = findItem();
        return item != null;
    }

    @Override
    public boolean canContinueToUse() {
        if (companion.isPerched() || !ownerInWorkRange()) {
            return false;
        }
        if (depositing) {
            return true; // the plan is committed; let the trip finish
        }
        return ownerNear() && item != null && item.isAlive();
    }

    private boolean ownerInWorkRange() {
        ServerPlayer owner = companion.owner();
        boolean here = owner != null && owner.level() == companion.level();
        // When the owner is absent or in another level, no distance is measured and MAX_VALUE is
        // passed with here false.
        return MineRules.ownerInRange(here, here ? companion.distanceToSqr(owner) : Double.MAX_VALUE,
                NeroCompanionConfig.limits().sleepDistance());
    }

    @Override
    public void start() {
        // A zero countdown makes the first walkTo path at once, and lastPos is reset so progress
        // is measured from here.
        repathIn = 0;
        stuck.reset();
        lastPos = companion.position();
        companion.setWorking(true);
    }

    @Override
    public void stop() {
        item = null;
        depositing = false; // a dropped plan is re-planned by the next scan
        companion.getNavigation().stop();
        companion.setWorking(false);
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Ticking every game tick also keeps adjustedTickDelay from halving delays, so
        // REPATH_INTERVAL stays 10 ticks.
        return true;
    }

    @Override
    public void tick() {
        if (!(companion.level() instanceof ServerLevel level)) {
            return;
        }
        if (depositing) {
            deposit(level);
            return;
        }
        if (item == null || !item.isAlive()) {
            item = null;
            return;
        }

        Vec3 at = item.position();
        if (companion.position().distanceToSqr(at) > PICKUP_REACH * PICKUP_REACH) {
            if (walkTo(at)) {
                item = null; // can't reach it - give the scan a chance to look for another
            }
            return;
        }

        SimpleContainer cargo = companion.cargo();
        // addItem works on a copy and returns what did not fit, so the entity's own stack changes
        // only through setItem or discard below.
        ItemStack left = cargo.addItem(item.getItem().copy());
        // The impulse fires only when at least one item went into the cargo.
        if (left.getCount() != item.getItem().getCount()) {
            companion.impulse(4);
        }
        if (left.isEmpty()) {
            item.discard();
        } else {
            item.setItem(left); // only part of the stack fit
        }
        item = null;
    }

    /** Finds one thing worth carrying, or null. Skips items another player stands beside. */
    private ItemEntity findItem() {
        SimpleContainer cargo = companion.cargo();
        // When CarryRules refuses, given the occupied count and cargo size, the scan warns and
        // waits instead of looking.
        if (!CarryRules.mayPickUp(CargoOps.occupied(cargo), cargo.getContainerSize())) {
            warnFull();
            return null;
        }
        // Room is available again, so the next full cargo warns once more.
        warned = false;

        ServerLevel level = (ServerLevel) companion.level();
        ItemEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (ItemEntity candidate : level.getEntitiesOfClass(ItemEntity.class,
                companion.getBoundingBox().inflate(radius()), this::mayTake)) {
            double distance = candidate.distanceToSqr(companion);
            // A candidate wins only if it is nearer than the best so far, fits in the cargo, lies
            // where OwnerAuthority does not deny entry, and has no other non-spectator player
            // beside it.
            if (distance < bestDistance && cargo.canAddItem(candidate.getItem())
                    && !OwnerAuthority.mayEnter(companion, level, candidate.blockPosition()).denied()
                    && level.getEntitiesOfClass(Player.class, candidate.getBoundingBox().inflate(OTHER_PLAYER_REACH),
                            player -> !player.isSpectator() && !player.getUUID().equals(companion.ownerId())).isEmpty()) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best;
    }

    private boolean mayTake(ItemEntity candidate) {
        Entity thrower = candidate.getOwner();
        return CarryRules.mayTake(candidate.isAlive(), candidate.hasPickUpDelay(), candidate.getItem().isEmpty(),
                thrower instanceof Player player ? player.getUUID() : null, companion.ownerId(),
                Salvage.isAnotherPlayersDrop(companion, candidate));
    }

    private boolean wantsDeposit() {
        SimpleContainer cargo = companion.cargo();
        // Only a CarryBotEntity can carry an explicit deposit request.
        boolean requested = companion instanceof CarryBotEntity carry && carry.depositRequested();
        boolean chip = ChipEffects.has(companion.activeChips(), ChipKinds.AUTO_DEPOSIT);
        if (!CarryRules.shouldDeposit(CargoOps.occupied(cargo), cargo.getContainerSize(), chip, requested)) {
            // A request that does not lead to a deposit is cleared rather than kept for later
            // scans.
            if (requested) {
                ((CarryBotEntity) companion).clearDepositRequest();
            }
            return false;
        }
        // Even when a deposit is due, no trip starts unless a container or the owner can take it.
        return planDelivery();
    }

    /**
     * Picks where this cargo goes: the bound container when it is usable (and
     * not backed off), otherwise the owner. Returns false when neither is
     * available.
     */
    private boolean planDelivery() {
        ServerLevel level = (ServerLevel) companion.level();
        Optional<HomePos> bound = usableContainer(level);
        if (bound.isPresent()) {
            depositStage = DropRouter.Stage.BOUND_CONTAINER;
            // The container stage is tried first and aims at the centre of the bound block.
            depositAt = Vec3.atCenterOf(bound.get().pos());
            return true;
        }
        ServerPlayer owner = companion.owner();
        // The owner stage is the fallback, used only when it is not backed off and the owner is in
        // this level.
        if (!backoff.blocked(DropRouter.Stage.OWNER, level.getGameTime()) && owner != null
                && owner.level() == level) {
            depositStage = DropRouter.Stage.OWNER;
            depositAt = owner.position();
            return true;
        }
        return false;
    }

    /** Where the plan currently points - follows the owner if they moved. */
    private Vec3 deliveryPoint() {
        if (depositStage == DropRouter.Stage.OWNER) {
            ServerPlayer owner = companion.owner();
            // Returns null when the owner is gone or in another level, which makes deposit end the
            // trip.
            return owner != null && owner.level() == companion.level() ? owner.position() : null;
        }
        return depositAt;
    }

    /**
     * The bound container, if the robot may use it now. A denial or a full
     * container backs it off and tells the owner.
     */
    private Optional<HomePos> usableContainer(ServerLevel level) {
        Optional<HomePos> bound = companion.boundContainer();
        long now = level.getGameTime();
        if (bound.isEmpty() || backoff.blocked(DropRouter.Stage.BOUND_CONTAINER, now)) {
            return Optional.empty();
        }
        Container container = CargoOps.containerAt(level, bound.get());
        // A container more than 64 blocks away (4096 squared) is not used, but is not backed off
        // either.
        if (container == null || companion.position().distanceToSqr(Vec3.atCenterOf(bound.get().pos())) > 64D * 64D) {
            return Optional.empty();
        }
        Decision mayUse = CargoOps.mayUse(companion, level, bound.get());
        if (mayUse.denied()) {
            // A denial or a full container backs off this stage, so planDelivery picks the owner
            // until the backoff lapses.
            backoff.fail(DropRouter.Stage.BOUND_CONTAINER, now);
            CargoOps.tell(companion, "message.nerocompanion.carry.deposit_denied",
                    companion.getDisplayName(), Component.translatable(mayUse.reasonKey()));
            return Optional.empty();
        }
        if (!CargoOps.hasRoomFor(container, companion.cargo())) {
            backoff.fail(DropRouter.Stage.BOUND_CONTAINER, now);
            CargoOps.tell(companion, "message.nerocompanion.carry.container_full", companion.getDisplayName());
            return Optional.empty();
        }
        return bound;
    }

    private void deposit(ServerLevel level) {
        Vec3 at = deliveryPoint();
        if (at == null) {
            endDeposit();
            return;
        }
        // The stage this trip was planned for.
        DropRouter.Stage stage = depositStage;
        // The container is read again at delivery time. The owner stage gets an empty Optional,
        // which routes to the hand-over branch.
        Optional<HomePos> bound = stage == DropRouter.Stage.BOUND_CONTAINER
                ? companion.boundContainer() : Optional.empty();
        // Delivery happens within 2.5 blocks (6.25 squared) of the point.
        if (companion.position().distanceToSqr(at) > 2.5D * 2.5D) {
            if (walkTo(at)) {
                // An unreachable target backs off its stage and drops the trip.
                backoff.fail(stage, level.getGameTime());
                endDeposit();
            }
            return;
        }
        companion.getNavigation().stop();
        SimpleContainer cargo = companion.cargo();
        int before = CargoOps.itemCount(cargo);
        if (bound.isPresent()) {
            DepositRules.Result<ItemStack> result = CargoOps.depositAll(companion, level, bound.get());
            if (result.denied()) {
                CargoOps.tell(companion, "message.nerocompanion.carry.deposit_denied",
                        companion.getDisplayName(), Component.translatable(result.reasonKey()));
            } else if (!result.movedAny()) {
                CargoOps.tell(companion, "message.nerocompanion.carry.container_full", companion.getDisplayName());
            }
        } else {
            ServerPlayer owner = companion.owner();
            // The cargo is handed over only if the owner is within 5 blocks. Otherwise nothing
            // moves, and the count check below backs off the owner stage.
            if (owner != null && owner.position().distanceToSqr(companion.position()) <= 5.0 * 5.0) {
                CargoOps.handTo(cargo, owner);
            }
        }
        // Success is judged by the item count falling. For example, 64 before and 40 after clears
        // the backoff and credits a CARRY job, while an unchanged count marks the stage as failed.
        if (CargoOps.itemCount(cargo) < before) {
            backoff.clear(stage);
            companion.jobDone(CompanionProgress.Work.CARRY);
        } else {
            backoff.fail(stage, level.getGameTime());
        }
        endDeposit();
    }

    private void endDeposit() {
        depositing = false;
        stuck.reset();
        if (companion instanceof CarryBotEntity carry) {
            carry.clearDepositRequest();
        }
        // Waits 20 ticks before the next scan whatever the outcome.
        nextScanTick = companion.tickCount + 20;
    }

    /** Repaths on an interval; true means a destination is confirmed unreachable. */
    private boolean walkTo(Vec3 at) {
        // While counting down it returns false, so a failed walk is only detected on repath ticks.
        if (--repathIn > 0) {
            return false;
        }
        repathIn = adjustedTickDelay(REPATH_INTERVAL);
        // moveTo reports whether a path was found.
        boolean path = companion.getNavigation().moveTo(at.x, at.y, at.z, 1.0);
        Vec3 now = companion.position();
        // StuckTracker receives whether a path was found, the remaining distance and the distance
        // moved since the last repath.
        boolean unreachable = stuck.check(path, now.distanceTo(at), now.distanceTo(lastPos));
        lastPos = now;
        return unreachable;
    }

    /**
     * Warns once until the cargo has room again, and delays the next scan
     * by 40 ticks.
     */
    private void warnFull() {
        if (!warned) {
            warned = true;
            CargoOps.tell(companion, "message.nerocompanion.carry.full", companion.getDisplayName());
        }
        // The 40-tick wait applies on every full scan, not only the first.
        nextScanTick = companion.tickCount + 40;
    }
}
