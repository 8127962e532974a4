// Stand-in for Minecraft's EntityTypes (net.minecraft.world.entity): vanilla entity types the project compares
// against. None of them is spawned here, so they make no entities. Written from the project's calls.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class EntityTypes {

    public static final EntityType<?> VILLAGER = register("villager", 0.6F, 1.95F);
    public static final EntityType<?> WANDERING_TRADER = register("wandering_trader", 0.6F, 1.95F);
    public static final EntityType<?> IRON_GOLEM = register("iron_golem", 1.4F, 2.7F);
    public static final EntityType<?> SNOW_GOLEM = register("snow_golem", 0.7F, 1.9F);

    private EntityTypes() {
    }

    /**
     * Every type made here creates null, unlike Minecraft, whose types build real entities.
     */
    private static EntityType<?> register(String name, float width, float height) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key,
                EntityType.Builder.createNothing(MobCategory.MISC).sized(width, height).build(key));
    }
}
