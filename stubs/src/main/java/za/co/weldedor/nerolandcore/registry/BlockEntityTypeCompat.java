// Stand-in for the NeroLand core library's BlockEntityTypeCompat (za.co.weldedor.nerolandcore.registry): makes a
// block entity type from its factory and the blocks that carry it. Written from the project's calls.
package za.co.weldedor.nerolandcore.registry;

import java.util.Set;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BlockEntityTypeCompat {

    private BlockEntityTypeCompat() {
    }

    public static <T extends BlockEntity> BlockEntityType<T> create(BlockEntityType.BlockEntitySupplier<T> factory,
            Block... validBlocks) {
        return new BlockEntityType<>(factory, Set.of(validBlocks));
    }
}
