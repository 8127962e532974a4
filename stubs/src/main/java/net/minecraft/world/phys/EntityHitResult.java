// Stand-in for Minecraft's EntityHitResult (net.minecraft.world.phys): a hit on an entity. Written from the project's calls.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

public class EntityHitResult extends HitResult {

    public EntityHitResult(Entity entity) {
        super(entity.position());
    }

    @Override
    public Type getType() {
        return Type.ENTITY;
    }
}
