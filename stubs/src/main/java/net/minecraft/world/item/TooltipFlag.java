// Stand-in for Minecraft's TooltipFlag (net.minecraft.world.item): whether a tooltip shows the advanced details.
// Written from the project's calls.
package net.minecraft.world.item;

public interface TooltipFlag {

    TooltipFlag NORMAL = () -> false;
    TooltipFlag ADVANCED = () -> true;

    boolean isAdvanced();
}
