// Stand-in for Minecraft's LevelChunkSection (net.minecraft.world.level.chunk): a 16-block cube of a chunk.
// Written from the project's calls.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {

    private final Level level;
    private final int baseX;
    private final int baseY;
    private final int baseZ;

    LevelChunkSection(Level level, int baseX, int baseY, int baseZ) {
        this.level = level;
        this.baseX = baseX;
        this.baseY = baseY;
        this.baseZ = baseZ;
    }

    /** x, y and z are 0..15 within the section. */
    public BlockState getBlockState(int x, int y, int z) {
        // Reads through the level on each call, not from section storage as Minecraft does.
        return level.getBlockState(new BlockPos(baseX + x, baseY + y, baseZ + z));
    }

    public boolean hasOnlyAir() {
        return !maybeHas(state -> !state.isAir());
    }

    /** Whether any block in the section may match: the untouched layers it spans, and every block placed in it. */
    public boolean maybeHas(Predicate<BlockState> test) {
        for (int y = baseY; y < baseY + 16; y++) {
            if (test.test(level.terrain(y))) {
                return true;
            }
        }
        for (var entry : level.placedBlocks().entrySet()) {
            BlockPos pos = entry.getKey();
            if (pos.getX() >> 4 == baseX >> 4 && pos.getY() >> 4 == baseY >> 4 && pos.getZ() >> 4 == baseZ >> 4
                    && test.test(entry.getValue())) {
                return true;
            }
        }
        return false;
    }
}
