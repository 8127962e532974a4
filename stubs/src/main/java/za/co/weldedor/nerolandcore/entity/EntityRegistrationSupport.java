// Stand-in for the NeroLand core library's EntityRegistrationSupport (za.co.weldedor.nerolandcore.entity): a mod's
// entity attribute sets, recorded and handed to the loader's attribute event when attached. Written from the
// project's calls.
package za.co.weldedor.nerolandcore.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.neoforged.bus.api.IEventBus;

import za.co.weldedor.nerolandcore.registry.RegistrationProvider;

public final class EntityRegistrationSupport {

    private static final Map<String, EntityRegistrationSupport> BY_MOD = new ConcurrentHashMap<>();
    /** The attribute events already given the sets. */
    private static final Set<Object> DELIVERED = Collections.newSetFromMap(new WeakHashMap<>());

    /** One recorded attribute set: the entity type entry and the builder of its attributes. */
    public record Attributes(RegistrationProvider.RegistryEntry<? extends EntityType<? extends LivingEntity>> type,
            Supplier<AttributeSupplier.Builder> builder) {
    }

    private final List<Attributes> attributes = new ArrayList<>();

    private EntityRegistrationSupport(String modId) {
    }

    public static EntityRegistrationSupport get(String modId) {
        return BY_MOD.computeIfAbsent(modId, EntityRegistrationSupport::new);
    }

    public synchronized void registerAttributes(
            RegistrationProvider.RegistryEntry<? extends EntityType<? extends LivingEntity>> type,
            Supplier<AttributeSupplier.Builder> builder) {
        attributes.add(new Attributes(type, builder));
    }

    public synchronized List<Attributes> attributes() {
        return Collections.unmodifiableList(new ArrayList<>(attributes));
    }

    /**
     * Delivers every mod's attribute sets through the loader's attribute event on {@code modBus} (a NeoForge
     * {@code IEventBus} or a Forge {@code BusGroup}). An event reaching several attached buses gets the sets once.
     */
    public static void attach(Object modBus) {
        if (modBus instanceof IEventBus bus) {
            bus.addListener(net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent.class,
                    event -> deliver(event, event::put));
        } else if (modBus instanceof BusGroup group) {
            net.minecraftforge.event.entity.EntityAttributeCreationEvent.getBus(group)
                    .addListener(event -> deliver(event, event::put));
        } else {
            throw new IllegalArgumentException("Not a mod event bus: " + modBus);
        }
    }

    private static void deliver(Object event, BiConsumer<EntityType<? extends LivingEntity>, AttributeSupplier> put) {
        synchronized (DELIVERED) {
            if (!DELIVERED.add(event)) {
                return;
            }
        }
        for (EntityRegistrationSupport support : BY_MOD.values()) {
            for (Attributes set : support.attributes()) {
                put.accept(set.type().get(), set.builder().get().build());
            }
        }
    }
}
