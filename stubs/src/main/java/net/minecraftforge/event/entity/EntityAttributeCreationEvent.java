// Stand-in for Forge's EntityAttributeCreationEvent (net.minecraftforge.event.entity): posted on the mod bus groups
// for the default attributes of the mods' living entity types. Written from the project's calls.
package net.minecraftforge.event.entity;

import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;
import net.minecraftforge.fml.event.IModBusEvent;

public class EntityAttributeCreationEvent implements IModBusEvent {

    private final Map<EntityType<? extends LivingEntity>, AttributeSupplier> map;

    /** {@code map} collects the sets; the loader hands them to the game after the event. */
    public EntityAttributeCreationEvent(Map<EntityType<? extends LivingEntity>, AttributeSupplier> map) {
        this.map = map;
    }

    public static EventBus<EntityAttributeCreationEvent> getBus(BusGroup busGroup) {
        return IModBusEvent.getBus(busGroup, EntityAttributeCreationEvent.class);
    }

    public void put(EntityType<? extends LivingEntity> entity, AttributeSupplier map) {
        if (this.map.putIfAbsent(entity, map) != null) {
            throw new IllegalStateException("Duplicate default attributes for " + entity);
        }
    }
}
