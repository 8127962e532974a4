// Stand-in for Minecraft's MobCategory (net.minecraft.world.entity): the spawning group of an entity type.
// Written from the project's calls.
package net.minecraft.world.entity;

public enum MobCategory {
    /**
     * Lacks Minecraft's other groups, such as AMBIENT and WATER_CREATURE.
     */
    MISC, CREATURE, MONSTER
}
