// Stand-in for Minecraft's ItemLike (net.minecraft.world.level): anything that names an item (an item, a block).
// Written from the project's calls.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {

    Item asItem();
}
