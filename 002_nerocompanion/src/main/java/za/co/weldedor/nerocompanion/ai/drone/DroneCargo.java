package za.co.weldedor.nerocompanion.ai.drone;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Handing stacks from the drone's {@link SimpleContainer cargo buffer} to an inventory: the real
 * insert, not a guess. Shared so every hand-off path agrees on what "room" and "give" mean.
 */
public final class DroneCargo {
    private DroneCargo() {}

    /** Moves every carried stack into {@code owner}, keeping whatever they can't hold. */
    public static boolean handAll(ServerPlayer owner, SimpleContainer cargo) {
        boolean moved = false;
        for (int slot = 0; slot < cargo.getContainerSize(); slot++) {
            moved |= give(owner, cargo, slot);
        }
        return moved;
    }

    /** Moves one slot to the owner — empties it on success, keeps what doesn't fit (never voids). */
    public static boolean give(ServerPlayer owner, SimpleContainer cargo, int slot) {
        ItemStack stack = cargo.getItem(slot);
        if (stack.isEmpty()) return false;
        // Inventory.add shrinks the stack it is given. Working on a copy leaves the cargo slot
        // intact until the remainder is written back.
        ItemStack moving = stack.copy();
        int before = moving.getCount();
        owner.getInventory().add(moving);
        // The cargo is untouched when nothing moved.
        if (moving.getCount() == before) return false; // no room at all
        cargo.setItem(slot, moving.isEmpty() ? ItemStack.EMPTY : moving);
        cargo.setChanged();
        return true;
    }

    /** True if the inventory has a free slot or a partial stack this one could join. */
    public static boolean hasRoom(Inventory inventory, ItemStack stack) {
        // Free-slot or partial-stack check only. The real insert in give() may still move fewer
        // items than the stack holds.
        return inventory.getFreeSlot() >= 0 || inventory.getSlotWithRemainingSpace(stack) >= 0;
    }
}
