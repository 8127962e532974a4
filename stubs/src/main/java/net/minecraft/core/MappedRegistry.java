// Stand-in for Minecraft's MappedRegistry (net.minecraft.core): a registry kept in insertion-ordered maps, with an
// optional default entry. Written from the project's calls.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class MappedRegistry<T> implements Registry<T> {

    private final ResourceKey<? extends Registry<T>> key;
    private final @Nullable Identifier defaultId;
    private final Runnable beforeLookup;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceKey<T>> byValue = new IdentityHashMap<>();
    private final Map<T, Holder.Reference<T>> holders = new IdentityHashMap<>();

    /**
     * A registry that answers the entry under {@code defaultId} for unknown ids and values, and runs
     * {@code beforeLookup} before every lookup (the built-in registries load their vanilla entries there).
     */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, @Nullable Identifier defaultId, Runnable beforeLookup) {
        this.key = key;
        this.defaultId = defaultId;
        this.beforeLookup = beforeLookup;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /**
     * Registering an id again with the same value is a no-op (a second boot in one JVM); another value under a
     * taken id is refused.
     */
    @Override
    public synchronized <V extends T> V add(ResourceKey<T> entryKey, V value) {
        // Unlike vanilla, which refuses writes once a registry is frozen and throws on any taken
        // id even with the same value, this stub never freezes and accepts a repeat of the same
        // value.
        if (value == null) {
            throw new IllegalArgumentException("Null value for " + entryKey);
        }
        Identifier id = entryKey.identifier();
        T existing = byId.get(id);
        if (existing != null) {
            if (existing == value) {
                return value;
            }
            throw new IllegalStateException("Duplicate registration of " + id + " in " + key.identifier());
        }
        ResourceKey<T> previous = byValue.get(value);
        if (previous != null) {
            throw new IllegalStateException("Value registered twice: " + previous.identifier() + " and " + id);
        }
        byId.put(id, value);
        byValue.put(value, entryKey);
        return value;
    }

    @Override
    public @Nullable Identifier getKey(T value) {
        beforeLookup.run();
        synchronized (this) {
            ResourceKey<T> found = byValue.get(value);
            return found != null ? found.identifier() : defaultId;
        }
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        beforeLookup.run();
        synchronized (this) {
            return Optional.ofNullable(byValue.get(value));
        }
    }

    @Override
    public @Nullable T getValue(@Nullable Identifier id) {
        beforeLookup.run();
        synchronized (this) {
            T found = id == null ? null : byId.get(id);
            // Vanilla's plain MappedRegistry has no default entry; this fallback, like the one in
            // getKey, imitates its defaulted subclass.
            return found != null || defaultId == null ? found : byId.get(defaultId);
        }
    }

    @Override
    public boolean containsKey(Identifier id) {
        beforeLookup.run();
        synchronized (this) {
            return byId.containsKey(id);
        }
    }

    @Override
    public Set<Identifier> keySet() {
        beforeLookup.run();
        synchronized (this) {
            return Collections.unmodifiableSet(new LinkedHashSet<>(byId.keySet()));
        }
    }

    public Stream<T> stream() {
        beforeLookup.run();
        synchronized (this) {
            return List.copyOf(byId.values()).stream();
        }
    }

    @Override
    public Iterator<T> iterator() {
        return stream().iterator();
    }

    @Override
    public synchronized Holder.Reference<T> wrapAsHolder(T value) {
        // Vanilla wraps an unregistered value as a direct holder; here every value gets a
        // Reference, whose tag checks stay false until it has an id.
        return holders.computeIfAbsent(value, v -> new Holder.Reference<>(this, v));
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
