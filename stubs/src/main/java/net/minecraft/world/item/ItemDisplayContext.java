// Stand-in for Minecraft's ItemDisplayContext (net.minecraft.world.item): where an item is drawn.
// Written from the project's calls.
package net.minecraft.world.item;

public enum ItemDisplayContext {
    /**
     * Minecraft has more display contexts; this stub has only FIXED.
     */
    FIXED
}
