// Stand-in for Minecraft's BuiltInRegistries (net.minecraft.core.registries): the game's global registries, filled
// by the vanilla entry classes when they load and by the loaders' registration events. Written from the project's
// calls.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {

    private static final Map<ResourceKey<?>, Registry<?>> BY_KEY = new LinkedHashMap<>();

    public static final Registry<Block> BLOCK = make(Registries.BLOCK, "air");
    public static final Registry<Fluid> FLUID = make(Registries.FLUID, "empty");
    public static final Registry<Item> ITEM = make(Registries.ITEM, "air");
    /**
     * No default here, so an unknown id or type gives null. Minecraft's entity type registry falls
     * back to pig.
     */
    public static final Registry<EntityType<?>> ENTITY_TYPE = make(Registries.ENTITY_TYPE, null);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = make(Registries.BLOCK_ENTITY_TYPE, null);
    public static final Registry<MenuType<?>> MENU = make(Registries.MENU, null);
    public static final Registry<SoundEvent> SOUND_EVENT = make(Registries.SOUND_EVENT, null);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = make(Registries.PARTICLE_TYPE, null);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = make(Registries.DATA_COMPONENT_TYPE, null);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = make(Registries.CREATIVE_MODE_TAB, null);
    public static final Registry<Attribute> ATTRIBUTE = make(Registries.ATTRIBUTE, null);

    private static volatile boolean bootstrapped;

    private BuiltInRegistries() {
    }

    /**
     * Loads the classes holding the vanilla entries (they register themselves as they load), once, before the
     * first lookup. Class.forName does not wait on a class this thread is already loading.
     */
    private static void bootstrap() {
        if (bootstrapped) {
            return;
        }
        synchronized (BY_KEY) {
            if (bootstrapped) {
                return;
            }
            bootstrapped = true;
            for (String name : new String[]{"net.minecraft.core.component.DataComponents",
                    "net.minecraft.world.level.material.Fluids", "net.minecraft.world.level.block.Blocks",
                    "net.minecraft.world.item.Items", "net.minecraft.world.level.block.entity.BlockEntityType",
                    "net.minecraft.sounds.SoundEvents", "net.minecraft.core.particles.ParticleTypes"}) {
                try {
                    Class.forName(name, true, BuiltInRegistries.class.getClassLoader());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private static <T> Registry<T> make(ResourceKey<Registry<T>> key, @Nullable String defaultPath) {
        Registry<T> registry = new MappedRegistry<>(key,
                defaultPath == null ? null : Identifier.withDefaultNamespace(defaultPath), BuiltInRegistries::bootstrap);
        BY_KEY.put(key, registry);
        return registry;
    }

    /** The built-in registry named {@code key}, or null when there is none (a data-driven one such as dimensions). */
    @SuppressWarnings("unchecked")
    public static <T> @Nullable Registry<T> registry(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) BY_KEY.get(key);
    }
}
