// Stand-in for Minecraft's Blocks (net.minecraft.world.level.block): the vanilla blocks the project names plus the
// few a flat test world needs, registered when this class loads. Written from the project's calls.
package net.minecraft.world.level.block;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;

/**
 * Registers only the listed vanilla blocks, each with just its strength, collision,
 * replaceability, liquid and loot flags. Unlike Minecraft, grass and magma are plain Block
 * instances here, so they have none of those blocks' own behaviour, and no block has a sound or
 * map colour.
 */
public final class Blocks {

    public static final Block AIR = register("air", Block::new, props().air().noCollision().replaceable().noLootTable());
    public static final Block STONE = register("stone", Block::new, props().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block GRASS_BLOCK = register("grass_block", Block::new, props().strength(0.6F));
    public static final Block DIRT = register("dirt", Block::new, props().strength(0.5F));
    public static final Block BEDROCK = register("bedrock", Block::new, props().strength(-1.0F, 3600000.0F).noLootTable());
    public static final Block WATER = register("water", p -> new LiquidBlock(Fluids.WATER, p),
            props().noCollision().strength(100.0F).replaceable().liquid().noLootTable());
    public static final Block LAVA = register("lava", p -> new LiquidBlock(Fluids.LAVA, p),
            props().noCollision().strength(100.0F).replaceable().liquid().noLootTable());
    public static final Block COAL_ORE = register("coal_ore", Block::new, props().strength(3.0F, 3.0F).requiresCorrectToolForDrops());
    public static final Block IRON_ORE = register("iron_ore", Block::new, props().strength(3.0F, 3.0F).requiresCorrectToolForDrops());
    public static final Block CHEST = register("chest", ChestBlock::new, props().strength(2.5F));
    public static final Block OAK_WALL_SIGN = register("oak_wall_sign", WallSignBlock::new, props().noCollision().strength(1.0F));
    public static final Block MAGMA_BLOCK = register("magma_block", Block::new, props().strength(0.5F).requiresCorrectToolForDrops());
    public static final Block POLISHED_BLACKSTONE = register("polished_blackstone", Block::new,
            props().strength(2.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block POLISHED_BLACKSTONE_BRICKS = register("polished_blackstone_bricks", Block::new,
            props().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate", Block::new,
            props().strength(3.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block LIGHT = register("light", LightBlock::new,
            props().replaceable().noCollision().strength(-1.0F, 3600000.8F).noLootTable());

    private Blocks() {
    }

    private static BlockBehaviour.Properties props() {
        return BlockBehaviour.Properties.of();
    }

    private static Block register(String name, Function<BlockBehaviour.Properties, Block> factory,
                                  BlockBehaviour.Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
    }
}
