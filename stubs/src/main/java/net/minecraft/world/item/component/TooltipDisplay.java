// Stand-in for Minecraft's TooltipDisplay (net.minecraft.world.item.component): which tooltip parts an item stack
// shows; the stand-in shows all. Written from the project's calls.
package net.minecraft.world.item.component;

/**
 * Unlike Minecraft's, this hides no single components.
 */
public record TooltipDisplay(boolean hideTooltip) {

    public static final TooltipDisplay DEFAULT = new TooltipDisplay(false);
}
