// Stand-in for Minecraft's EntityRenderers (net.minecraft.client.renderer.entity): which renderer provider each
// entity type has (the loaders' renderer registration events add here), and building the renderers from them.
// Written from the project's calls.
package net.minecraft.client.renderer.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class EntityRenderers {

    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();

    private EntityRenderers() {
    }

    public static synchronized <T extends Entity> void register(EntityType<? extends T> type,
                                                               EntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    /** One renderer per registered type, each made by its provider. */
    public static synchronized Map<EntityType<?>, EntityRenderer<?, ?>> createEntityRenderers(
            EntityRendererProvider.Context context) {
        Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new LinkedHashMap<>();
        // A throwing provider propagates as is here; the game rethrows it naming the type.
        PROVIDERS.forEach((type, provider) -> renderers.put(type, provider.create(context)));
        return renderers;
    }
}
