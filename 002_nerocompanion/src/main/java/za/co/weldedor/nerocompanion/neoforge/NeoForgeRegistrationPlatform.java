package za.co.weldedor.nerocompanion.neoforge;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

import za.co.weldedor.nerocompanion.platform.RegistrationPlatform;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider;

/**
 * NeoForge registration, seen through the platform seam: plain {@link RegistrationProvider}s, attached to the mod
 * event bus.
 */
public final class NeoForgeRegistrationPlatform implements RegistrationPlatform {

    @Override
    public <T> RegistrationProvider<T> provider(ResourceKey<? extends Registry<T>> registry, String modId) {
        // A plain provider per registry and mod id, with no NeoForge-specific wrapping.
        return RegistrationProvider.get(registry, modId);
    }

    @Override
    public void attach(Object modBus) {
        // Providers must be attached before the mod bus fires its registration events, or their
        // entries are never registered.
        RegistrationProvider.attach(modBus);
    }
}
