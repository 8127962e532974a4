// Stand-in for NeoForge's EntityAttributeCreationEvent (net.neoforged.neoforge.event.entity): posted on the mod
// buses for the default attributes of the mods' living entity types. Written from the project's calls.
package net.neoforged.neoforge.event.entity;

import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class EntityAttributeCreationEvent extends Event implements IModBusEvent {

    private final Map<EntityType<? extends LivingEntity>, AttributeSupplier> map;

    /** {@code map} collects the sets; the loader hands them to the game after the event. */
    public EntityAttributeCreationEvent(Map<EntityType<? extends LivingEntity>, AttributeSupplier> map) {
        this.map = map;
    }

    public void put(EntityType<? extends LivingEntity> entity, AttributeSupplier map) {
        if (this.map.putIfAbsent(entity, map) != null) {
            throw new IllegalStateException("Duplicate default attributes for " + entity);
        }
    }
}
