// Stand-in for the NeroLand core library's RegistrationProvider (za.co.weldedor.nerolandcore.registry): a mod's
// deferred entries for one registry. register(...) records the factory; the value is made when the loader's
// registration runs (see attach). Written from the project's calls.
package za.co.weldedor.nerolandcore.registry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.neoforged.bus.api.IEventBus;

public final class RegistrationProvider<T> {

    private static final Map<String, RegistrationProvider<?>> PROVIDERS = new ConcurrentHashMap<>();

    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String modId;
    private final List<Entry<T, ? extends T>> entries = new ArrayList<>();

    /** A registered value, available once registration has run. */
    public interface RegistryEntry<T> {
        T get();
    }

    private RegistrationProvider(ResourceKey<? extends Registry<T>> registryKey, String modId) {
        this.registryKey = registryKey;
        this.modId = modId;
    }

    /** The mod's provider for the registry (one per registry and mod). */
    @SuppressWarnings("unchecked")
    public static <T> RegistrationProvider<T> get(ResourceKey<? extends Registry<T>> registryKey, String modId) {
        return (RegistrationProvider<T>) PROVIDERS.computeIfAbsent(registryKey.identifier() + "|" + modId,
                k -> new RegistrationProvider<>(registryKey, modId));
    }

    /**
     * Records an entry named {@code <modId>:<path>}; {@code factory} gets the entry's key when registration runs.
     * The entry's type {@code I} is the one the caller declares (the project keeps chip items as
     * {@code RegistryEntry<Item>} while their factory makes ChipItems, so the factory's result is typed by the
     * registry, not by {@code I}); the factory must make an {@code I}.
     */
    public synchronized <I extends T> RegistryEntry<I> register(String path,
            Function<ResourceKey<T>, ? extends T> factory) {
        ResourceKey<T> key = ResourceKey.create(registryKey, Identifier.fromNamespaceAndPath(modId, path));
        for (Entry<T, ? extends T> existing : entries) {
            if (existing.key == key) {
                throw new IllegalArgumentException("duplicate registration " + key);
            }
        }
        Entry<T, I> entry = new Entry<>(key, factory);
        entries.add(entry);
        return entry;
    }

    /** The recorded entries, in registration order. */
    public synchronized List<Entry<T, ? extends T>> entries() {
        return Collections.unmodifiableList(new ArrayList<>(entries));
    }

    /**
     * Registers every provider's entries when the loader's registration events are posted on {@code modBus} (a
     * NeoForge {@code IEventBus} or a Forge {@code BusGroup}): each entry's factory runs when its registry's event
     * comes, and the value goes into that registry under the entry's key. Providers made after attaching are included.
     */
    public static void attach(Object modBus) {
        if (modBus instanceof IEventBus bus) {
            bus.addListener(net.neoforged.neoforge.registries.RegisterEvent.class, event -> {
                for (RegistrationProvider<?> provider : providersFor(event.getRegistryKey())) {
                    registerNeoForge(event, provider);
                }
            });
        } else if (modBus instanceof BusGroup group) {
            net.minecraftforge.registries.RegisterEvent.getBus(group).addListener(event -> {
                for (RegistrationProvider<?> provider : providersFor(event.getRegistryKey())) {
                    registerForge(event, provider);
                }
            });
        } else {
            throw new IllegalArgumentException("Not a mod event bus: " + modBus);
        }
    }

    private static List<RegistrationProvider<?>> providersFor(ResourceKey<? extends Registry<?>> registryKey) {
        List<RegistrationProvider<?>> found = new ArrayList<>();
        for (RegistrationProvider<?> provider : PROVIDERS.values()) {
            if (provider.registryKey.equals(registryKey)) {
                found.add(provider);
            }
        }
        return found;
    }

    private static <T> void registerNeoForge(net.neoforged.neoforge.registries.RegisterEvent event,
            RegistrationProvider<T> provider) {
        for (Entry<T, ? extends T> entry : provider.entries()) {
            event.register(provider.registryKey, entry.key().identifier(), entry::create);
        }
    }

    private static <T> void registerForge(net.minecraftforge.registries.RegisterEvent event,
            RegistrationProvider<T> provider) {
        for (Entry<T, ? extends T> entry : provider.entries()) {
            event.register(provider.registryKey, entry.key().identifier(), entry::create);
        }
    }

    /** One recorded entry: its key and factory, and the value once created. */
    public static final class Entry<T, I extends T> implements RegistryEntry<I> {
        private final ResourceKey<T> key;
        private final Function<ResourceKey<T>, ? extends T> factory;
        private volatile I value;

        private Entry(ResourceKey<T> key, Function<ResourceKey<T>, ? extends T> factory) {
            this.key = key;
            this.factory = factory;
        }

        public ResourceKey<T> key() {
            return key;
        }

        /** Runs the factory (once) and returns the value. */
        @SuppressWarnings("unchecked")
        public synchronized I create() {
            if (value == null) {
                I made = (I) factory.apply(key);
                if (made == null) {
                    throw new IllegalStateException("factory of " + key + " returned null");
                }
                value = made;
            }
            return value;
        }

        @Override
        public I get() {
            I made = value;
            if (made == null) {
                throw new IllegalStateException("registry entry " + key + " is not registered yet");
            }
            return made;
        }
    }
}
