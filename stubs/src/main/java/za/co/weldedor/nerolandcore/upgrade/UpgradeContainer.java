// Stand-in for the NeroLand core library's UpgradeContainer (za.co.weldedor.nerolandcore.upgrade): a fixed number of
// upgrade slots holding item stacks, each stack classified into an upgrade type (or none). Written from the
// project's calls.
package za.co.weldedor.nerolandcore.upgrade;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class UpgradeContainer {

    /** The upgrade type a stack counts towards, or null if none. */
    @FunctionalInterface
    public interface Classifier {
        @Nullable
        UpgradeType classify(ItemStack stack);
    }

    private final ItemStack[] stacks;
    private final Classifier classifier;
    private final Runnable onChange;

    public UpgradeContainer(int slots, Classifier classifier, Runnable onChange) {
        if (slots < 0) {
            throw new IllegalArgumentException("negative slot count");
        }
        this.stacks = new ItemStack[slots];
        Arrays.fill(stacks, ItemStack.EMPTY);
        this.classifier = classifier;
        this.onChange = onChange;
    }

    public int slots() {
        return stacks.length;
    }

    public void setStack(int slot, ItemStack stack) {
        if (slot < 0 || slot >= stacks.length) {
            throw new IndexOutOfBoundsException("slot " + slot + " of " + stacks.length);
        }
        stacks[slot] = stack == null ? ItemStack.EMPTY : stack;
        onChange.run();
    }

    /** How many upgrade items of the type the slots hold. */
    public int count(UpgradeType type) {
        int total = 0;
        for (ItemStack stack : stacks) {
            if (!stack.isEmpty() && classifier.classify(stack) == type) {
                total += stack.getCount();
            }
        }
        return total;
    }
}
