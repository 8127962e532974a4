// Stand-in for Minecraft's PathType (net.minecraft.world.level.pathfinder): what a mob's path finder makes of a
// block, with the default cost of walking through it (-1: never). Written from the project's calls.
package net.minecraft.world.level.pathfinder;

public enum PathType {
    BLOCKED(-1.0F),
    OPEN(0.0F),
    WALKABLE(0.0F),
    WATER(8.0F),
    LAVA(-1.0F),
    DANGER_FIRE(8.0F),
    DAMAGE_FIRE(16.0F),
    DANGER_OTHER(8.0F),
    DAMAGE_OTHER(-1.0F);

    private final float malus;

    PathType(float malus) {
        this.malus = malus;
    }
}
