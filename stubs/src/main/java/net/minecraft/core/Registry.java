// Stand-in for Minecraft's Registry (net.minecraft.core): named values of one kind, keyed by id, with reverse
// lookup. Written from the project's calls.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Registry<T> extends Iterable<T> {

    ResourceKey<? extends Registry<T>> key();

    /** The id of {@code value}; a defaulted registry answers its default id for unknown values, others null. */
    @Nullable Identifier getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    /** The value under {@code id}; a defaulted registry answers its default value for unknown ids, others null. */
    @Nullable T getValue(@Nullable Identifier id);

    boolean containsKey(Identifier id);

    Set<Identifier> keySet();

    /** A holder that knows this registry, so tag membership can be asked of it. */
    Holder.Reference<T> wrapAsHolder(T value);

    /** Adds {@code value} under {@code key} and returns it. */
    <V extends T> V add(ResourceKey<T> key, V value);

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        return registry.add(key, value);
    }

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return registry.add(ResourceKey.create(registry.key(), id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, Identifier.parse(id), value);
    }
}
