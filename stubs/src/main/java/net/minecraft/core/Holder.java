// Stand-in for Minecraft's Holder (net.minecraft.core): a registry value together with what it takes to ask its
// tags. Written from the project's calls.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {

    T value();

    /** Whether the value's id is listed in {@code tag}'s data files. */
    boolean is(TagKey<T> tag);

    /** A holder of a value outside any registry (no id, so in no tag). */
    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    /** A value outside any registry. */
    record Direct<T>(T value) implements Holder<T> {
        @Override
        public boolean is(TagKey<T> tag) {
            return false;
        }
    }

    /** A value of a registry; its id is looked up when asked, so it may be made before the value is registered. */
    final class Reference<T> implements Holder<T> {
        private final Registry<T> registry;
        private final T value;

        Reference(Registry<T> registry, T value) {
            this.registry = registry;
            this.value = value;
        }

        @Override
        public T value() {
            return value;
        }

        @Override
        public boolean is(TagKey<T> tag) {
            Optional<ResourceKey<T>> key = registry.getResourceKey(value);
            return key.isPresent() && tag.isFor(registry.key()) && tag.contains(key.get().identifier());
        }

        @Override
        public String toString() {
            return "Reference{" + registry.getResourceKey(value).map(ResourceKey::identifier).orElse(null) + "=" + value + "}";
        }
    }
}
