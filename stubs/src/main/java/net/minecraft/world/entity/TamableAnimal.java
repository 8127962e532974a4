// Stand-in for Minecraft's TamableAnimal (net.minecraft.world.entity): an animal a player can tame and own.
// Written from the project's calls.
package net.minecraft.world.entity;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends PathfinderMob implements OwnableEntity {

    private @Nullable UUID owner;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /**
     * Tame here just means having an owner; Minecraft keeps a separate tamed flag.
     */
    public boolean isTame() {
        return owner != null;
    }

    public void tame(UUID player) {
        this.owner = player;
    }

    @Override
    public @Nullable UUID getOwnerReference() {
        return owner;
    }
}
