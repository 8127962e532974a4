/*
 * Hands out a deferred registration provider per registry and mod id, and attaches a
 * loader-specific event bus passed as a plain Object.
 */
package za.co.weldedor.nerocompanion.platform;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

import za.co.weldedor.nerolandcore.registry.RegistrationProvider;

/** Deferred registration plus explicit event-bus attachment. */
public interface RegistrationPlatform {
    <T> RegistrationProvider<T> provider(ResourceKey<? extends Registry<T>> registry, String modId);
    void attach(Object bus);
}
