// Stand-in for Minecraft's LevelResource (net.minecraft.world.level.storage): a path inside the world folder.
// Written from the project's calls.
package net.minecraft.world.level.storage;

public record LevelResource(String id) {

    /** The world folder itself. */
    public static final LevelResource ROOT = new LevelResource(".");
}
