// Stand-in for Minecraft's HolderLookup (net.minecraft.core): access to the registries while reading and writing
// data. Written from the project's calls.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

public interface HolderLookup {

    /** What codecs that name registry entries are given; the stand-in's registries are all global. */
    interface Provider {
        /** Ops for codecs that look up registry entries; here the plain ops, as every registry is global. */
        default <V> DynamicOps<V> createSerializationContext(DynamicOps<V> ops) {
            return ops;
        }
    }
}
