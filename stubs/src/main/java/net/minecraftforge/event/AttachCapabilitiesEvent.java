// Stand-in for Forge's AttachCapabilitiesEvent (net.minecraftforge.event): lets mods attach capability providers to
// an object; posted for a block entity the first time its capabilities are asked for (CapabilityDispatcher).
// Written from the project's calls.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.eventbus.api.bus.EventBus;

public abstract class AttachCapabilitiesEvent<T> {

    private final T object;
    private final Map<Identifier, ICapabilityProvider> capabilities = new LinkedHashMap<>();
    private final List<Runnable> listeners = new ArrayList<>();

    protected AttachCapabilitiesEvent(T object) {
        this.object = object;
    }

    /** What the capabilities are attached to. */
    public T getObject() {
        return object;
    }

    public void addCapability(Identifier key, ICapabilityProvider provider) {
        if (capabilities.putIfAbsent(key, provider) != null) {
            throw new IllegalStateException("Duplicate capability key " + key + " on " + object);
        }
    }

    /** {@code listener} runs when the object's capabilities are invalidated (it is removed). */
    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public Map<Identifier, ICapabilityProvider> getCapabilities() {
        return Collections.unmodifiableMap(capabilities);
    }

    public List<Runnable> getListeners() {
        return Collections.unmodifiableList(listeners);
    }

    /** Attaching to a block entity. */
    public static final class BlockEntities extends AttachCapabilitiesEvent<BlockEntity> {
        public static final EventBus<BlockEntities> BUS = EventBus.create(BlockEntities.class);

        public BlockEntities(BlockEntity blockEntity) {
            super(blockEntity);
        }
    }
}
