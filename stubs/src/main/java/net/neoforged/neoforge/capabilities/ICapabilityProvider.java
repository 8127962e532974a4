// Stand-in for NeoForge's ICapabilityProvider (net.neoforged.neoforge.capabilities): answers a capability for one
// object (here, a block entity) in a context (here, the side asked from). Written from the project's calls.
package net.neoforged.neoforge.capabilities;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {

    /** The capability of {@code object}, or null when it has none in {@code context}. */
    @Nullable T getCapability(O object, C context);
}
