// Stand-in for Minecraft's EntitySpawnReason (net.minecraft.world.entity): why an entity was created.
// Written from the project's calls.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    /**
     * Holds only some of Minecraft's reasons; NATURAL and others are absent.
     */
    SPAWN_ITEM_USE, COMMAND, MOB_SUMMONED, TRIGGERED, LOAD
}
