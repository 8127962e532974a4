// Stand-in for Minecraft's RegistryAccess (net.minecraft.core): the registries a level or server reads from.
// Written from the project's calls; every registry here is the global built-in one.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {

    /** The one access: the built-in registries. */
    RegistryAccess INSTANCE = new RegistryAccess() {
    };
}
