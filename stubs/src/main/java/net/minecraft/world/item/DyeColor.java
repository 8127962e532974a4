// Stand-in for Minecraft's DyeColor (net.minecraft.world.item): a dye colour (here, of sign text).
// Written from the project's calls.
package net.minecraft.world.item;

public enum DyeColor {
    /**
     * Minecraft's DyeColor has sixteen colours; this stub has only BLACK.
     */
    BLACK
}
