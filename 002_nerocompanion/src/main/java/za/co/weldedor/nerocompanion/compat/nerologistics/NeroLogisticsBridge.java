package za.co.weldedor.nerocompanion.compat.nerologistics;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

import za.co.weldedor.nerologistics.api.NeroLogisticsStorage;

/**
 * The code that names NeroLogistics types. Touched only after
 * {@link NeroLogisticsCompat#init()} has confirmed the mod is present, so
 * nothing in here can run against a missing mod.
 */
final class NeroLogisticsBridge {

    private NeroLogisticsBridge() {}

    /** Resolves the API class, throwing a LinkageError now if the mod's API has shifted. */
    static void probe() {
        NeroLogisticsStorage.class.getName();
    }

    /**
     * An inlet for a storage node (inserting into that node) or for any block
     * on a network (inserting into the network); null when the block is neither.
     */
    static Container inlet(ServerLevel level, BlockPos pos, BlockEntity blockEntity) {
        // A storage node is checked first, so a node that also sits on a network takes the items
        // itself instead of passing them to the network.
        if (NeroLogisticsStorage.isStorageNode(level, pos)) {
            return new Inlet(level, pos, true);
        }
        if (NeroLogisticsStorage.hasNetworkAt(level, pos)) {
            return new Inlet(level, pos, false);
        }
        return null;
    }

    /**
     * A one-slot inlet that stores whatever a companion drops into it.
     *
     * <p>Items go either into the storage node at the position or into the
     * network there. The inlet itself always reads as empty; whatever the
     * storage does not take is dropped above the block.
     */
    static final class Inlet extends SimpleContainer {

        private final ServerLevel level;
        private final BlockPos pos;
        private final boolean driveBay;

        Inlet(ServerLevel level, BlockPos pos, boolean driveBay) {
            super(1);
            this.level = level;
            this.pos = pos;
            this.driveBay = driveBay;
        }

        /**
         * Returns how many items the storage took (or would take, when simulating); both callers
         * compare this against the stack's count.
         */
        private long insert(ItemStack stack, boolean simulate) {
            return driveBay
                    ? NeroLogisticsStorage.insertAt(level, pos, stack, simulate)
                    : NeroLogisticsStorage.insertIntoNetwork(level, pos, stack, simulate);
        }

        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            // Simulated insert: accept only stacks that fit whole.
            return !stack.isEmpty() && insert(stack, true) >= stack.getCount();
        }

        @Override
        public ItemStack getItem(int slot) {
            // No stack is ever held here: setItem passes items straight on, so reading the slot
            // always gives empty.
            return ItemStack.EMPTY;
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            // An empty stack inserts nothing and drops nothing.
            if (stack.isEmpty()) {
                return;
            }
            long stored = insert(stack, false);
            // The stored count is clamped to [0, count] before subtracting, so an odd report can
            // never give a negative remainder or drop more than was offered. For a 64-stack with
            // 40 stored, 24 are dropped.
            int remainder = stack.getCount() - (int) Math.max(0, Math.min(stored, (long) stack.getCount()));
            if (remainder > 0) {
                // Leftovers land on the block above, not back in the inlet.
                Block.popResource(level, pos.above(), stack.copyWithCount(remainder));
            }
        }
    }
}
