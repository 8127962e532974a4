// Stand-in for Minecraft's LightBlock (net.minecraft.world.level.block): an invisible, replaceable block with a
// light level (lighting itself is not modelled). Written from the project's calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class LightBlock extends Block {

    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL;

    public LightBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(LEVEL, 15));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // No WATERLOGGED property here, unlike Minecraft's LightBlock.
        builder.add(LEVEL);
    }
}
