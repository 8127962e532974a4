package za.co.weldedor.nerocompanion.carry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.LockCode;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.phys.Vec3;

import za.co.weldedor.nerocompanion.authority.Decision;
import za.co.weldedor.nerocompanion.authority.OwnerAuthority;
import za.co.weldedor.nerocompanion.compat.nerologistics.NeroLogisticsCompat;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.entity.HomePos;
import za.co.weldedor.nerocompanion.entity.types.CarryBotEntity;

/**
 * Effectful bridge between the {@link CarryRules} gates and the game types:
 * containers (hopper-style insertion), the world, and the owner's inventory.
 */
public final class CargoOps {
    private CargoOps() {
    }

    /** Occupied slots in a cargo inventory — the fill input to the carry rules. */
    public static int occupied(SimpleContainer cargo) {
        int used = 0;
        for (int i = 0; i < cargo.getContainerSize(); i++) {
            if (!cargo.getItem(i).isEmpty()) used++;
        }
        return used;
    }

    /**
     * Total items across a cargo inventory (Σ stack counts). Slots are NOT items:
     * nine slots holding two diamonds is one occupied slot and two items (see
     * {@link #occupied} for the slot-fill input the gates use).
     */
    public static int itemCount(SimpleContainer cargo) {
        int total = 0;
        for (int i = 0; i < cargo.getContainerSize(); i++) {
            total += cargo.getItem(i).getCount();
        }
        return total;
    }

    public static boolean hasFreeSlot(SimpleContainer cargo) {
        // A zero-size cargo never has a free slot.
        return CarryRules.mayPickUp(occupied(cargo), cargo.getContainerSize());
    }

    /**
     * The inventory at a bound home, or null when it isn't in this level, its chunk is
     * unloaded, or no container is found there.
     *
     * <p>A block entity that is itself a container wins; otherwise the NeroLogistics drive-bay
     * lookup is asked for an inlet.
     */
    public static Container containerAt(ServerLevel level, HomePos bound) {
        // The level and loaded checks come first so getBlockEntity only runs on a loaded position
        // in this level.
        if (!bound.isIn(level) || !level.isLoaded(bound.pos())) return null;
        BlockEntity blockEntity = level.getBlockEntity(bound.pos());
        if (blockEntity instanceof Container vanilla) return vanilla;
        // The block entity may be null here; the compat lookup gets it as-is.
        return NeroLogisticsCompat.driveBayInlet(level, bound.pos(), blockEntity);
    }

    /** Reach: the companion must be within 2.5 blocks of the container block's centre. */
    public static boolean inReach(CompanionEntity bot, BlockPos pos) {
        // Squared distances are compared to avoid a square root: 2.5² = 6.25.
        return bot.position().distanceToSqr(Vec3.atCenterOf(pos)) <= CarryRules.REACH * CarryRules.REACH;
    }

    /**
     * Deposit one stack into {@code container} the way a hopper would; returns the remainder.
     */
    public static ItemStack insert(Container container, ItemStack stack) {
        // With a null face, a sided container's slots are not filtered by side.
        return HopperBlockEntity.addItem(null, container, stack, null);
    }

    /**
     * Hand one stack to the owner. Works on a copy and returns the remainder; when the
     * inventory has neither a free slot nor a matching stack with room, the copy comes back
     * untouched.
     */
    public static ItemStack give(ServerPlayer owner, ItemStack stack) {
        // Inventory.add shrinks the stack it is given, so the copy becomes the remainder and the
        // caller's stack is left as it was.
        ItemStack copy = stack.copy();
        if (owner.getInventory().getFreeSlot() < 0
                && owner.getInventory().getSlotWithRemainingSpace(copy) < 0) {
            // Nothing empty, nothing stackable: hand the stack back unchanged.
            return copy;
        }
        owner.getInventory().add(copy);
        return copy;
    }

    /**
     * Owner-aware access decision for container access: the bound position must be in this
     * level, loaded and a container, must not be locked against the owner, and then
     * {@link OwnerAuthority#mayOpen} decides.
     */
    public static Decision mayUse(CompanionEntity bot, ServerLevel level, HomePos bound) {
        if (!bound.isIn(level) || !level.isLoaded(bound.pos())) {
            return Decision.deny("not_container");
        }
        BlockEntity blockEntity = level.getBlockEntity(bound.pos());
        // The instanceof test comes first so vanilla containers skip the compat lookup.
        if (!(blockEntity instanceof Container) && containerAt(level, bound) == null) {
            return Decision.deny("not_container");
        }
        // A locked container is denied unless the owner holds the matching key.
        if (lockedSilently(blockEntity, bot.owner())) {
            return Decision.deny("locked");
        }
        return OwnerAuthority.mayOpen(bot, level, bound.pos());
    }

    /** True when the container is locked and the owner's held item does not unlock it. */
    private static boolean lockedSilently(BlockEntity blockEntity, ServerPlayer owner) {
        // Only BaseContainerBlockEntity is checked for a lock; any other container counts as
        // unlocked here.
        if (!(blockEntity instanceof BaseContainerBlockEntity)) return false;
        LockCode lock = blockEntity.collectComponents().get(DataComponents.LOCK);
        if (lock == null || LockCode.NO_LOCK.equals(lock)) return false;
        // With no owner online, the container is treated as locked.
        return owner == null || !lock.unlocksWith(owner.getMainHandItem());
    }

    /**
     * Whether {@code cargo} could place AT LEAST ONE item into {@code container}: an empty slot
     * the container accepts this stack into, or a matching stack with headroom (capped by the
     * container's {@code getMaxStackSize()}).
     */
    public static boolean hasRoomFor(Container container, SimpleContainer cargo) {
        // This stops at the first carried stack that fits anywhere. It says nothing about whether
        // the whole cargo fits.
        for (int c = 0; c < cargo.getContainerSize(); c++) {
            ItemStack stack = cargo.getItem(c);
            if (stack.isEmpty()) continue;
            for (int i = 0; i < container.getContainerSize(); i++) {
                ItemStack slot = container.getItem(i);
                if (slot.isEmpty()) {
                    if (container.canPlaceItem(i, stack)) return true;
                } else if (ItemStack.isSameItemSameComponents(slot, stack)
                        && slot.getCount() < Math.min(slot.getMaxStackSize(), container.getMaxStackSize())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Flush ALL carried items into a bound container.
     *
     * <p>The {@link #mayUse} gate runs first and the container is resolved only after it passes.
     * Without a container the whole cargo comes back as a denial; otherwise the remainder is
     * written back to the cargo and the container is marked changed.
     *
     * @return the moved/denied result for the caller's feedback + fallback
     */
    public static DepositRules.Result<ItemStack> depositAll(CompanionEntity bot,
                                                            ServerLevel level, HomePos bound) {
        Decision gate = mayUse(bot, level, bound);
        // The container is only resolved after the gate allows; otherwise it stays null and the
        // denial path below handles it.
        Container container = gate.allowed() ? containerAt(level, bound) : null;
        SimpleContainer cargo = bot.cargo();
        if (container == null) {
            // The gate allowed but no container resolved, so the denial is reported as
            // not_container instead of passing on an allowing gate.
            Decision reason = gate.allowed() ? Decision.deny("not_container") : gate;
            // The decision here always denies, so deposit returns straight away, the identity
            // insert never runs, and the cargo is not written back.
            return DepositRules.deposit(reason, snapshot(cargo),
                    stack -> stack, ItemStack::getCount);
        }
        DepositRules.Result<ItemStack> result = DepositRules.deposit(gate, snapshot(cargo),
                stack -> insert(container, stack), ItemStack::getCount);
        // The snapshot holds one entry per slot in order, so remaining.get(i) goes back into slot
        // i.
        writeBack(cargo, result.remaining());
        // The container is marked changed even when nothing moved.
        container.setChanged();
        return result;
    }

    /** Transfer everything from one cargo inventory into another (bot↔bot handover). */
    public static void handOver(SimpleContainer from, SimpleContainer to) {
        for (int i = 0; i < from.getContainerSize(); i++) {
            ItemStack stack = from.getItem(i);
            // addItem returns what did not fit, and that becomes the slot's new contents.
            if (!stack.isEmpty()) from.setItem(i, to.addItem(stack.copy()));
        }
    }

    /** Hand everything carried back to the owner; whatever doesn't fit stays in the cargo. */
    public static void handTo(SimpleContainer from, ServerPlayer owner) {
        for (int i = 0; i < from.getContainerSize(); i++) {
            ItemStack stack = from.getItem(i);
            if (!stack.isEmpty()) from.setItem(i, give(owner, stack));
        }
    }

    public static List<ItemStack> snapshot(SimpleContainer cargo) {
        List<ItemStack> out = new ArrayList<>(cargo.getContainerSize());
        // These are copies, so inserts that shrink stacks do not touch the live cargo until
        // writeBack.
        for (int i = 0; i < cargo.getContainerSize(); i++) out.add(cargo.getItem(i).copy());
        return out;
    }

    private static void writeBack(SimpleContainer cargo, List<ItemStack> remaining) {
        // Min of both sizes so a shorter or longer list cannot index past either end.
        for (int i = 0; i < Math.min(cargo.getContainerSize(), remaining.size()); i++) {
            cargo.setItem(i, remaining.get(i));
        }
    }

    /**
     * Nearest carry bot of the same owner — alive, not inert, in CARRY mode and with a free
     * slot — within {@code range}, or null.
     */
    public static CarryBotEntity nearbyCarryBot(CompanionEntity bot, ServerLevel level, double range) {
        // An ownerless bot never matches. This check also keeps ownerId().equals in the filter
        // from running on null.
        if (bot.ownerId() == null) return null;
        CarryBotEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        List<CarryBotEntity> found = level.getEntitiesOfClass(CarryBotEntity.class,
                bot.getBoundingBox().inflate(range),
                candidate -> candidate != bot
                        && candidate.isAlive()
                        && !candidate.isInert()
                        && bot.ownerId().equals(candidate.ownerId())
                        && candidate.effectiveMode() == CompanionMode.CARRY);
        for (CarryBotEntity candidate : found) {
            double distance = candidate.distanceToSqr(bot);
            // Squared distances; on a tie the candidate found first is kept. Candidates without a
            // free slot are skipped even if they are nearer.
            if (distance < bestDistance && hasFreeSlot(candidate.cargo())) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** Owner feedback on the action bar. */
    public static void tell(CompanionEntity bot, String key, Object... args) {
        ServerPlayer owner = bot.owner();
        if (owner != null) {
            // The true flag sends the message to the action bar instead of chat.
            owner.sendSystemMessage(Component.translatable(key, args), true);
        }
    }
}
