// Stand-in for Minecraft's Items (net.minecraft.world.item): the vanilla items the project names plus the block
// items of the stand-in's vanilla blocks, registered when this class loads. Written from the project's calls.
package net.minecraft.world.item;

import java.util.List;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Registers only the vanilla items the project uses, when the class loads, where Minecraft's Items
 * holds every vanilla item.
 */
public final class Items {

    public static final Item AIR = register("air", Item::new, new Item.Properties());
    public static final Item STONE = block(Blocks.STONE);
    public static final Item DIRT = block(Blocks.DIRT);
    public static final Item GRASS_BLOCK = block(Blocks.GRASS_BLOCK);
    public static final Item BEDROCK = block(Blocks.BEDROCK);
    public static final Item COAL_ORE = block(Blocks.COAL_ORE);
    public static final Item IRON_ORE = block(Blocks.IRON_ORE);
    public static final Item MAGMA_BLOCK = block(Blocks.MAGMA_BLOCK);
    public static final Item POLISHED_BLACKSTONE = block(Blocks.POLISHED_BLACKSTONE);
    public static final Item POLISHED_BLACKSTONE_BRICKS = block(Blocks.POLISHED_BLACKSTONE_BRICKS);
    public static final Item POLISHED_DEEPSLATE = block(Blocks.POLISHED_DEEPSLATE);
    public static final Item CHEST = block(Blocks.CHEST);
    public static final Item IRON_PICKAXE = ironTool("iron_pickaxe", BlockTags.MINEABLE_WITH_PICKAXE);
    public static final Item IRON_SHOVEL = ironTool("iron_shovel", BlockTags.MINEABLE_WITH_SHOVEL);
    public static final Item IRON_AXE = ironTool("iron_axe", BlockTags.MINEABLE_WITH_AXE);

    private Items() {
    }

    private static Item register(String name, Function<Item.Properties, Item> factory, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties.setId(key)));
    }

    private static Item block(Block block) {
        return register(BuiltInRegistries.BLOCK.getKey(block).getPath(), p -> new BlockItem(block, p),
                new Item.Properties().useBlockDescriptionPrefix());
    }

    /** An iron tool: 250 uses, mines its tag's blocks at speed 6 and is right for their drops. */
    private static Item ironTool(String name, TagKey<Block> mineable) {
        // Unlike Minecraft's iron tools, no rule here denies drops for blocks that need a better
        // tool, so every block in the tag counts as correct for drops.
        return register(name, Item::new, new Item.Properties().durability(250)
                .component(DataComponents.TOOL, new Tool(List.of(Tool.Rule.minesAndDrops(mineable, 6.0F)), 1.0F)));
    }
}
