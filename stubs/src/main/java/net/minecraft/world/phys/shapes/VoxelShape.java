// Stand-in for Minecraft's VoxelShape (net.minecraft.world.phys.shapes): a block's collision shape; here empty or
// one box. Written from the project's calls.
package net.minecraft.world.phys.shapes;

import org.jetbrains.annotations.Nullable;

import net.minecraft.world.phys.AABB;

public final class VoxelShape {

    private final @Nullable AABB box;

    VoxelShape(@Nullable AABB box) {
        this.box = box;
    }

    public boolean isEmpty() {
        return box == null;
    }

    /** Whether the shape fills the whole block. */
    public boolean isFullBlock() {
        return box != null && box.minX <= 0 && box.minY <= 0 && box.minZ <= 0
                && box.maxX >= 1 && box.maxY >= 1 && box.maxZ >= 1;
    }
}
