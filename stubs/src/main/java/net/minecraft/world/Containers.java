// Stand-in for Minecraft's Containers (net.minecraft.world): dropping container contents into the world as item
// entities. Written from the project's calls.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class Containers {

    private Containers() {
    }

    /** Spawns {@code stack} around the point in small random heaps, emptying it. */
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        RandomSource random = level.getRandom();
        while (!stack.isEmpty()) {
            // Spread is ±0.125 at fixed height here; Minecraft scatters heaps across the block.
            ItemEntity entity = new ItemEntity(level,
                    x + (random.nextDouble() - 0.5) * 0.25, y, z + (random.nextDouble() - 0.5) * 0.25,
                    stack.split(random.nextInt(21) + 10));
            entity.setDeltaMovement(random.nextGaussian() * 0.05, random.nextGaussian() * 0.05 + 0.2,
                    random.nextGaussian() * 0.05);
            level.addFreshEntity(entity);
        }
    }

    /** Drops every slot of {@code container} at {@code pos}. */
    public static void dropContents(Level level, BlockPos pos, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, container.removeItemNoUpdate(i));
        }
    }
}
