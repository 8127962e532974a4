// Stand-in for Minecraft's TagKey (net.minecraft.tags): the name of a tag of one registry; its members are listed
// in data files (see TagFiles). Written from the project's calls.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, Identifier location) {

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return new TagKey<>(registry, location);
    }

    public boolean isFor(ResourceKey<? extends Registry<?>> other) {
        return registry == other;
    }

    /** Whether the entry {@code id} is listed in this tag's data files (references to other tags followed). */
    public boolean contains(Identifier id) {
        return TagFiles.contains(this, id);
    }

    @Override
    public String toString() {
        return "TagKey[" + registry.identifier() + " / " + location + "]";
    }
}
