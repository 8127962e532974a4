// Stand-in for Minecraft's WorldBorder (net.minecraft.world.level.border): the square edge of the world.
// Written from the project's calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {

    private double size = 5.9999968E7;

    public boolean isWithinBounds(BlockPos pos) {
        // The centre is fixed at 0, 0 and the size never changes in this stub; Minecraft's border
        // can move and resize.
        double half = size / 2.0;
        return pos.getX() + 1 > -half && pos.getX() < half && pos.getZ() + 1 > -half && pos.getZ() < half;
    }
}
