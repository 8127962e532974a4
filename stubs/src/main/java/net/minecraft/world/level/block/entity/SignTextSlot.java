// Stand-in for Minecraft's SignTextSlot (net.minecraft.world.level.block.entity): which side of a sign.
// Written from the project's calls.
package net.minecraft.world.level.block.entity;

public enum SignTextSlot {
    FRONT
}
