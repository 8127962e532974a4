package za.co.weldedor.nerocompanion.ai.repair;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Reads the repairable gear off the <em>owner</em>: the five worn/offhand slots plus the
 * nine hotbar slots. Empty stacks are skipped and the rest is handed to the pure
 * {@link RepairMath#mostDamaged} selector.
 */
public final class RepairTargets {

    /** Worn armour + offhand, in a fixed order so {@link #stackAt} is stable. */
    private static final EquipmentSlot[] EQUIPMENT = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
            EquipmentSlot.FEET, EquipmentSlot.OFFHAND };
    private static final int HOTBAR = 9;

    /** Total addressable slots: 5 worn + 9 hotbar. Indices are {@code 0..SIZE-1}. */
    public static final int SIZE = EQUIPMENT.length + HOTBAR;

    private RepairTargets() {
    }

    /** The stack at slot index {@code slot} (see {@link #SIZE}) of {@code owner}. */
    public static ItemStack stackAt(Player owner, int slot) {
        // Out-of-range indices, including the idle marker -1, yield EMPTY, which needsRepair
        // rejects.
        if (slot < 0 || slot >= SIZE) {
            return ItemStack.EMPTY;
        }
        if (slot < EQUIPMENT.length) {
            return owner.getItemBySlot(EQUIPMENT[slot]);
        }
        // Indices 5..13 map to inventory indices 0..8, the hotbar.
        return owner.getInventory().getItem(slot - EQUIPMENT.length);
    }

    /** True if the stack is real, damageable gear with durability actually worn. */
    public static boolean needsRepair(ItemStack stack) {
        return !stack.isEmpty() && stack.isDamageableItem() && stack.getDamageValue() > 0;
    }

    /**
     * The index of the owner's most-damaged repairable slot, or empty if nothing needs
     * repair.
     */
    public static OptionalInt mostDamaged(Player owner) {
        // Slot indices passed on are the stackAt indices, so the winner can be read back with
        // stackAt.
        List<RepairMath.Slot> slots = new ArrayList<>(SIZE);
        for (int i = 0; i < SIZE; i++) {
            ItemStack stack = stackAt(owner, i);
            if (stack.isEmpty()) {
                continue;
            }
            // Non-damageable items are still listed, with zero damage. RepairMath skips them
            // through repairable().
            boolean damageable = stack.isDamageableItem();
            slots.add(new RepairMath.Slot(i, damageable,
                    damageable ? stack.getDamageValue() : 0,
                    damageable ? stack.getMaxDamage() : 0));
        }
        return RepairMath.mostDamaged(slots);
    }
}
