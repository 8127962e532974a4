// Stand-in for Minecraft's MenuConstructor (net.minecraft.world.inventory): makes the server side of a menu for a
// player. Written from the project's calls.
package net.minecraft.world.inventory;

import org.jetbrains.annotations.Nullable;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface MenuConstructor {

    /** The menu for {@code player}, or null when none opens. */
    @Nullable AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player);
}
