/*
 * Both platform calls delegate to RegistrationProvider. provider fetches the provider for a
 * registry key and mod id, and attach passes the mod bus, typed only as Object, through unchanged.
 */
package za.co.weldedor.nerocompanion.forge;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

import za.co.weldedor.nerocompanion.platform.RegistrationPlatform;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider;

/** Forge {@link RegistrationPlatform}, over core's {@code RegistrationProvider}. */
public final class ForgeRegistrationPlatform implements RegistrationPlatform {

    @Override
    public <T> RegistrationProvider<T> provider(ResourceKey<? extends Registry<T>> registry, String modId) {
        return RegistrationProvider.get(registry, modId);
    }

    @Override
    public void attach(Object modBus) {
        RegistrationProvider.attach(modBus);
    }
}
