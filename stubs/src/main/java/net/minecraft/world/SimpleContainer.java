// Stand-in for Minecraft's SimpleContainer (net.minecraft.world): a fixed number of slots in memory.
// Written from the project's calls.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {

    private final List<ItemStack> items;

    public SimpleContainer(int size) {
        this.items = new ArrayList<>(Collections.nCopies(size, ItemStack.EMPTY));
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack taken = getItem(slot);
        if (slot >= 0 && slot < items.size()) {
            items.set(slot, ItemStack.EMPTY);
        }
        return taken;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        stack.setCount(Math.min(stack.getCount(), getMaxStackSize(stack)));
        setChanged();
    }

    /** Adds as much of {@code stack} as fits (topping up matching stacks first) and returns the rest. */
    public ItemStack addItem(ItemStack stack) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack rest = stack.copy();
        for (ItemStack here : items) {
            if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, rest)) {
                int moved = Math.min(rest.getCount(), getMaxStackSize(here) - here.getCount());
                if (moved > 0) {
                    here.grow(moved);
                    rest.shrink(moved);
                    setChanged();
                }
            }
            if (rest.isEmpty()) {
                return ItemStack.EMPTY;
            }
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) {
                setItem(i, rest.copy());
                rest.shrink(items.get(i).getCount());
                if (rest.isEmpty()) {
                    return ItemStack.EMPTY;
                }
            }
        }
        return rest;
    }

    /** Whether any of {@code stack} would fit. */
    public boolean canAddItem(ItemStack stack) {
        for (ItemStack here : items) {
            if (here.isEmpty() || ItemStack.isSameItemSameComponents(here, stack) && here.getCount() < getMaxStackSize(here)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empty here, and this stub keeps no listeners. Minecraft's SimpleContainer tells its
     * registered listeners that the contents changed.
     */
    @Override
    public void setChanged() {
    }

    public void clearContent() {
        Collections.fill(items, ItemStack.EMPTY);
        setChanged();
    }

    /**
     * Lists every slot, empty ones included. Minecraft's SimpleContainer lists only the non-empty
     * stacks.
     */
    @Override
    public String toString() {
        return items.toString();
    }
}
