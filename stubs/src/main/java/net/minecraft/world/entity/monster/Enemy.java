// Stand-in for Minecraft's Enemy (net.minecraft.world.entity.monster): marks hostile mobs.
// Written from the project's calls.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
