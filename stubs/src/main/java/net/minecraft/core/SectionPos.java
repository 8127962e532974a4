// Stand-in for Minecraft's SectionPos (net.minecraft.core): 16-block section coordinates. Written from the project's calls.
package net.minecraft.core;

public final class SectionPos {

    private SectionPos() {
    }

    public static int blockToSectionCoord(int block) {
        return block >> 4;
    }
}
