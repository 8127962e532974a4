// Stand-in for Minecraft's BlockEntityRenderState (net.minecraft.client.renderer.blockentity.state): what a
// block-entity renderer read for one frame. Written from the project's calls.
package net.minecraft.client.renderer.blockentity.state;

import org.jetbrains.annotations.Nullable;

import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityRenderState {

    public BlockPos blockPos = BlockPos.ZERO;
    public @Nullable BlockState blockState;
    public @Nullable BlockEntityType<?> blockEntityType;
    public int lightCoords = 0xF000F0;
    public @Nullable ModelFeatureRenderer.CrumblingOverlay breakProgress;

    /** Fills the common part of {@code state} from {@code blockEntity}. */
    public static void extractBase(BlockEntity blockEntity, BlockEntityRenderState state,
                                   @Nullable ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        state.blockPos = blockEntity.getBlockPos();
        state.blockState = blockEntity.getBlockState();
        state.blockEntityType = blockEntity.getType();
        // Full bright in this stub; the game reads the block's light from its level.
        state.lightCoords = 0xF000F0;
        state.breakProgress = breakProgress;
    }
}
