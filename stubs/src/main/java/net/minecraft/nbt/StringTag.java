// Stand-in for Minecraft's StringTag (net.minecraft.nbt): a text value. Written from the project's calls.
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {

    @Override
    public Tag copy() {
        return this;
    }
}
