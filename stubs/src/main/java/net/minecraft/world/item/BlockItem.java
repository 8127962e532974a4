// Stand-in for Minecraft's BlockItem (net.minecraft.world.item): the item of a block; using it on a block face
// places the block. Written from the project's calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {

    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    /** Places the block in the clicked block (when replaceable) or next to the clicked face. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        BlockPlaceContext place = new BlockPlaceContext(context);
        if (!place.canPlace()) {
            return InteractionResult.FAIL;
        }
        // Unlike Minecraft, no survival or entity-collision check follows, so such a state is
        // still placed.
        BlockState state = block.getStateForPlacement(place);
        Level level = place.getLevel();
        BlockPos pos = place.getClickedPos();
        if (state == null || !level.setBlock(pos, state, Block.UPDATE_ALL)) {
            return InteractionResult.FAIL;
        }
        block.setPlacedBy(level, pos, state, place.getPlayer(), place.getItemInHand());
        Player player = place.getPlayer();
        if (player == null || !player.isCreative()) {
            place.getItemInHand().shrink(1);
        }
        return InteractionResult.SUCCESS;
    }
}
