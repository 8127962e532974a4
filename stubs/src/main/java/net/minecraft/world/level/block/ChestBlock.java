// Stand-in for Minecraft's ChestBlock (net.minecraft.world.level.block): a block holding a 27-slot container.
// Written for the stand-in's world (containers companions deliver to).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * No FACING, TYPE or WATERLOGGED properties, unlike Minecraft's ChestBlock.
 */
public class ChestBlock extends Block implements EntityBlock {

    public ChestBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ChestBlockEntity(pos, state);
    }
}
