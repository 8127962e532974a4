// Stand-in for Minecraft's OwnableEntity (net.minecraft.world.entity): an entity a player may own.
// Written from the project's calls.
package net.minecraft.world.entity;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public interface OwnableEntity {

    /** The owner's id, or null when unowned. */
    @Nullable UUID getOwnerReference();
}
