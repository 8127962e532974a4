// Stand-in for Minecraft's numeric NBT tags (net.minecraft.nbt): one number, keeping its Java type
// (byte, short, int, long, float, double). Written from the project's calls.
package net.minecraft.nbt;

public record NumericTag(Number value) implements Tag {

    @Override
    public Tag copy() {
        return this;
    }
}
