// Stand-in for Minecraft's PlayerEnderChestContainer (net.minecraft.world.inventory): a player's 27 ender chest
// slots. Written from the project's calls.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

public class PlayerEnderChestContainer extends SimpleContainer {

    public PlayerEnderChestContainer() {
        super(27);
    }
}
