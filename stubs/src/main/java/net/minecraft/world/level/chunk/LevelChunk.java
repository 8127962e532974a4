// Stand-in for Minecraft's LevelChunk (net.minecraft.world.level.chunk): a 16x16 column of the level, seen through
// its 16-high sections. Written from the project's calls.
package net.minecraft.world.level.chunk;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk {

    private final Level level;
    private final int chunkX;
    private final int chunkZ;

    public LevelChunk(Level level, int chunkX, int chunkZ) {
        this.level = level;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    public int getSectionIndex(int blockY) {
        return (blockY >> 4) - (level.getMinY() >> 4);
    }

    public LevelChunkSection[] getSections() {
        // Makes fresh sections that read the level on each call; Minecraft's chunk returns the one
        // array it stores.
        int count = ((level.getMaxY() + 1) >> 4) - (level.getMinY() >> 4);
        LevelChunkSection[] sections = new LevelChunkSection[count];
        for (int i = 0; i < count; i++) {
            sections[i] = new LevelChunkSection(level, chunkX << 4, ((level.getMinY() >> 4) + i) << 4, chunkZ << 4);
        }
        return sections;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return level.blockEntitiesIn(chunkX, chunkZ);
    }
}
