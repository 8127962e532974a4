// Stand-in for Minecraft's HopperBlockEntity (net.minecraft.world.level.block.entity): only the hopper's way of
// pushing a stack into a container (no hopper block). Written from the project's calls.
package net.minecraft.world.level.block.entity;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public final class HopperBlockEntity {

    private HopperBlockEntity() {
    }

    /**
     * Puts {@code stack} into {@code destination} slot by slot, as a hopper would: a whole stack into the first
     * empty slot that accepts it, else topping up matching stacks; returns what did not fit.
     */
    public static ItemStack addItem(@Nullable Container source, Container destination, ItemStack stack,
                                    @Nullable Direction face) {
        // Source and face are ignored, so every slot is tried; Minecraft's applies a sided
        // container's slot rules for the face.
        for (int slot = 0; slot < destination.getContainerSize() && !stack.isEmpty(); slot++) {
            stack = tryMoveInItem(destination, stack, slot);
        }
        return stack;
    }

    private static ItemStack tryMoveInItem(Container destination, ItemStack stack, int slot) {
        if (!destination.canPlaceItem(slot, stack)) {
            return stack;
        }
        ItemStack here = destination.getItem(slot);
        if (here.isEmpty()) {
            destination.setItem(slot, stack);
            destination.setChanged();
            return ItemStack.EMPTY;
        }
        if (ItemStack.isSameItemSameComponents(here, stack)) {
            int room = Math.min(here.getMaxStackSize(), destination.getMaxStackSize()) - here.getCount();
            int moved = Math.min(stack.getCount(), room);
            if (moved > 0) {
                stack.shrink(moved);
                here.grow(moved);
                destination.setChanged();
            }
        }
        return stack;
    }
}
