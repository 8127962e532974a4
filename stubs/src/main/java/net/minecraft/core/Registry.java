// Stand-in for Minecraft's Registry (net.minecraft.core): named values of one kind, keyed by id.
// Written from the project's calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface Registry<T> {

    ResourceKey<? extends Registry<T>> key();
}
