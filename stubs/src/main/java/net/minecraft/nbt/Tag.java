// Stand-in for Minecraft's NBT Tag (net.minecraft.nbt): one value of the game's tree data format.
// Written from the project's calls.
package net.minecraft.nbt;

public interface Tag {

    Tag copy();
}
