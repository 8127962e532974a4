// Stand-in for Forge's ModLoader (net.minecraftforge.fml): gathers the mods, constructs their @Mod classes and posts
// the mod-bus loading events, all on the calling thread. The booting code does, in order:
// FMLEnvironment.dist = ..., gatherMods(...), constructMod(...) for each @Mod class, loadMods().
// Payloads (channels built by the mods) and capabilities (attached when first asked for) need no loading event.
// Written from the project's calls.
package net.minecraftforge.fml;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraftforge.eventbus.api.bus.EventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.IModBusEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.registries.RegisterEvent;

public final class ModLoader {

    /**
     * The order the registries are filled in: what other entries' factories may look up comes first (data
     * components and sounds before items; blocks before block items and block entity types; entity types before
     * spawn eggs; items before the creative tabs that list them).
     */
    private static final List<ResourceKey<? extends Registry<?>>> REGISTRY_ORDER = List.of(
            Registries.DATA_COMPONENT_TYPE, Registries.SOUND_EVENT, Registries.PARTICLE_TYPE, Registries.ATTRIBUTE,
            Registries.FLUID, Registries.BLOCK, Registries.ENTITY_TYPE, Registries.ITEM,
            Registries.BLOCK_ENTITY_TYPE, Registries.MENU, Registries.CREATIVE_MODE_TAB);

    private ModLoader() {
    }

    /**
     * Makes the mod list for this run: the mods files on the class path plus {@code extraModIds} (the sibling mods
     * the run has). Call before constructing mods; a later call starts a new list.
     */
    public static void gatherMods(Collection<String> extraModIds) {
        ModList.install(ModList.read(extraModIds));
    }

    /**
     * Constructs a {@code @Mod} class as the loader does: its mod must be in the mod list, and its public
     * constructor gets the mod's {@link FMLJavaModLoadingContext} (or nothing). Returns the mod's container.
     */
    public static ModContainer constructMod(Class<?> modClass) {
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) {
            throw new IllegalArgumentException(modClass.getName() + " has no @Mod annotation");
        }
        ModContainer container = ModList.get().getModContainerById(mod.value()).orElseThrow(() ->
                new IllegalStateException("Mod " + mod.value() + " is not in the mod list (no " + ModList.MODS_FILE
                        + " on the class path declares it)"));
        Constructor<?>[] constructors = modClass.getConstructors();
        if (constructors.length != 1) {
            throw new IllegalStateException(modClass.getName() + " needs exactly one public constructor");
        }
        Constructor<?> constructor = constructors[0];
        Class<?>[] types = constructor.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (types[i] != FMLJavaModLoadingContext.class) {
                throw new IllegalStateException("The loader cannot give " + modClass.getName() + " a " + types[i].getName());
            }
            args[i] = new FMLJavaModLoadingContext(container);
        }
        try {
            constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException("Constructing " + modClass.getName() + " failed", cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + modClass.getName(), e);
        }
        return container;
    }

    /**
     * Posts the loading events on every mod's bus group: a {@link RegisterEvent} per registry (in
     * {@link #REGISTRY_ORDER}), then {@link EntityAttributeCreationEvent} (its sets go to {@link DefaultAttributes})
     * and {@link FMLCommonSetupEvent}.
     */
    public static void loadMods() {
        // Only the listed registries get a RegisterEvent; Forge posts one for every registry.
        for (ResourceKey<? extends Registry<?>> key : REGISTRY_ORDER) {
            Registry<?> registry = builtIn(key);
            if (registry != null) {
                postEvent(RegisterEvent.class, new RegisterEvent(key, registry));
            }
        }

        Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new LinkedHashMap<>();
        postEvent(EntityAttributeCreationEvent.class, new EntityAttributeCreationEvent(attributes));
        attributes.forEach(DefaultAttributes::put);

        // Only common setup is posted; Forge also posts the client or server setup, inter-mod
        // messages and load complete after it.
        postEvent(FMLCommonSetupEvent.class, new FMLCommonSetupEvent());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Registry<?> builtIn(ResourceKey<? extends Registry<?>> key) {
        return BuiltInRegistries.registry((ResourceKey) key);
    }

    /** Posts {@code event} on its bus in every mod's bus group, in mod-list order. */
    public static <T extends IModBusEvent> void postEvent(Class<T> type, T event) {
        for (ModContainer container : ModList.get().containers()) {
            EventBus.create(container.getModBusGroup(), type).post(event);
        }
    }
}
