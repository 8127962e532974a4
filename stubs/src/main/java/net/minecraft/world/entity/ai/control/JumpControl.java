// Stand-in for Minecraft's JumpControl (net.minecraft.world.entity.ai.control): makes a mob jump this tick.
// Written from the project's calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class JumpControl {

    private final Mob mob;
    private boolean jump;

    public JumpControl(Mob mob) {
        this.mob = mob;
    }

    public void jump() {
        jump = true;
    }

    public void tick() {
        mob.setJumping(jump);
        jump = false;
    }
}
