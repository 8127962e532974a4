// Stand-in for Minecraft's MenuProvider (net.minecraft.world): what a player opens: a title and the server-side
// menu. Written from the project's calls.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

public interface MenuProvider extends MenuConstructor {

    Component getDisplayName();
}
