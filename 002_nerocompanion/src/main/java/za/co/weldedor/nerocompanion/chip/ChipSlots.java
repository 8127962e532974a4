package za.co.weldedor.nerocompanion.chip;

import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.nerocompanion.entity.ChipStack;
import za.co.weldedor.nerolandcore.upgrade.UpgradeContainer;
import za.co.weldedor.nerolandcore.upgrade.UpgradeType;

/**
 * The installed chips as an {@link UpgradeContainer}, one chip item per slot,
 * classified by {@link ChipItem#CLASSIFIER}.
 */
public final class ChipSlots {

    private final UpgradeContainer container;

    private ChipSlots(UpgradeContainer container) {
        this.container = container;
    }

    /**
     * @param slots     the container size (at least one)
     * @param chips     the installed chips; extras beyond the slot count are left out
     * @param itemFor   maps an installed chip ({@code kind}, {@code tier})
     *                  back to its item; a {@code null} result or an unknown
     *                  chip leaves the slot empty
     */
    public static ChipSlots of(int slots, List<ChipStack> chips, BiFunction<ChipKind, Integer, Item> itemFor) {
        UpgradeContainer container = new UpgradeContainer(
                Math.max(1, slots), ChipItem.CLASSIFIER, () -> {});
        // Slot i holds chips[i]; chips past the container size are not placed.
        for (int i = 0; i < chips.size() && i < container.slots(); i++) {
            ChipStack chip = chips.get(i);
            // An id unknown to ChipKinds and a null from itemFor both leave the slot empty.
            Item item = ChipKinds.byId(chip.chip())
                    .map(kind -> itemFor.apply(kind, chip.tier()))
                    .orElse(null);
            container.setStack(i, item == null ? ItemStack.EMPTY : new ItemStack(item));
        }
        return new ChipSlots(container);
    }

    public UpgradeContainer container() {
        return container;
    }

    /// Cores of one type the container holds.
    public int coreCount(UpgradeType type) {
        return container.count(type);
    }
}
