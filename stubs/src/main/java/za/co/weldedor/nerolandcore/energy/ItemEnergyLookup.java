// Stand-in for the NeroLand core library's ItemEnergyLookup (za.co.weldedor.nerolandcore.energy): the energy storage
// of an item stack that carries the core's ENERGY component (the storage reads and writes that component), or null
// for any other stack. Written from the project's calls.
package za.co.weldedor.nerolandcore.energy;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class ItemEnergyLookup {

    private ItemEnergyLookup() {
    }

    @Nullable
    public static NeroEnergyStorage find(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty() || !stack.has(CoreDataComponents.ENERGY)) {
            return null;
        }
        return new StackStorage(stack);
    }

    private record StackStorage(ItemStack stack) implements NeroEnergyStorage {

        private ItemEnergy value() {
            ItemEnergy value = stack.get(CoreDataComponents.ENERGY);
            return value == null ? new ItemEnergy(0L, 0L) : value;
        }

        @Override
        public long getAmount() {
            return value().amount();
        }

        @Override
        public long getCapacity() {
            return value().capacity();
        }

        @Override
        public long insert(long amount, boolean simulate) {
            ItemEnergy now = value();
            long moved = Math.max(0L, Math.min(amount, now.capacity() - now.amount()));
            if (!simulate && moved > 0L) {
                stack.set(CoreDataComponents.ENERGY, new ItemEnergy(now.amount() + moved, now.capacity()));
            }
            return moved;
        }

        @Override
        public long extract(long amount, boolean simulate) {
            ItemEnergy now = value();
            long moved = Math.max(0L, Math.min(amount, now.amount()));
            if (!simulate && moved > 0L) {
                stack.set(CoreDataComponents.ENERGY, new ItemEnergy(now.amount() - moved, now.capacity()));
            }
            return moved;
        }
    }
}
