// Stand-in for Minecraft's EntityBlock (net.minecraft.world.level.block): a block with a block entity, and
// optionally a ticker the level runs each tick. Written from the project's calls.
package net.minecraft.world.level.block;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public interface EntityBlock {

    @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state);

    default <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                             BlockEntityType<T> type) {
        return null;
    }
}
