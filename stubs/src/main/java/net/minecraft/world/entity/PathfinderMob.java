// Stand-in for Minecraft's PathfinderMob (net.minecraft.world.entity): a mob that finds its way on foot.
// Written from the project's calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class PathfinderMob extends Mob {

    protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }
}
