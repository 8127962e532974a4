// Stand-in for Minecraft's ParticleTypes (net.minecraft.core.particles): the vanilla particles the project names,
// registered when this class loads. Written from the project's calls.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class ParticleTypes {

    public static final SimpleParticleType GLOW = register("glow");
    public static final SimpleParticleType CRIMSON_SPORE = register("crimson_spore");
    public static final SimpleParticleType ELECTRIC_SPARK = register("electric_spark");

    private ParticleTypes() {
    }

    private static SimpleParticleType register(String name) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, name, new SimpleParticleType(false));
    }
}
