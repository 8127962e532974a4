// Stand-in for Minecraft's GroundPathNavigation (net.minecraft.world.entity.ai.navigation): walking movement.
// Written from the project's calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class GroundPathNavigation extends PathNavigation {

    public GroundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Override
    protected boolean flies() {
        return false;
    }
}
