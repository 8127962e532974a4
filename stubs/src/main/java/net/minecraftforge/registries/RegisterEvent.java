// Stand-in for Forge's RegisterEvent (net.minecraftforge.registries): posted on the mod bus groups once per
// registry; what a listener registers for that registry goes straight into it. Written from the project's calls.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;
import net.minecraftforge.fml.event.IModBusEvent;

public class RegisterEvent implements IModBusEvent {

    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    public static EventBus<RegisterEvent> getBus(BusGroup busGroup) {
        return IModBusEvent.getBus(busGroup, RegisterEvent.class);
    }

    /** The registry being filled now. */
    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    /** Registers the supplied value under {@code name} when this event is for {@code registryKey}; otherwise nothing. */
    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> registryKey, Identifier name, Supplier<T> valueSupplier) {
        if (!this.registryKey.equals(registryKey)) {
            return;
        }
        Registry<T> target = (Registry<T>) registry;
        Registry.register(target, ResourceKey.create(registryKey, name), valueSupplier.get());
    }
}
