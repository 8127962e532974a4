// Stand-in for Minecraft's ServerChunkCache (net.minecraft.server.level): the level's chunks; every chunk is loaded.
// Written from the project's calls.
package net.minecraft.server.level;

import org.jetbrains.annotations.Nullable;

import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {

    private final ServerLevel level;

    ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public @Nullable LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.getChunk(chunkX, chunkZ);
    }
}
