// Stand-in for Minecraft's Container (net.minecraft.world): numbered item slots. Written from the project's calls.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {

    int DEFAULT_MAX_STACK_SIZE = 99;

    int getContainerSize();

    ItemStack getItem(int slot);

    /** Empties a slot and returns what was there. */
    ItemStack removeItemNoUpdate(int slot);

    void setItem(int slot, ItemStack stack);

    default int getMaxStackSize() {
        return DEFAULT_MAX_STACK_SIZE;
    }

    default int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    void setChanged();

    default boolean canPlaceItem(int slot, ItemStack stack) {
        return true;
    }
}
