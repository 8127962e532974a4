// Stand-in for Minecraft's EndTag (net.minecraft.nbt): the empty NBT value. Written from the project's calls.
package net.minecraft.nbt;

public final class EndTag implements Tag {

    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public String toString() {
        return "END";
    }
}
