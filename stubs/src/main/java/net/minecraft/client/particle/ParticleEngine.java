// Stand-in for Minecraft's ParticleEngine (net.minecraft.client.particle): the providers registered per particle
// type (through the loaders' particle provider events), and the live particles: a spawn in the client level makes
// one through its type's provider, and each client tick ticks them and drops the dead. Types without a provider
// (the vanilla ones here) spawn nothing. Nothing is drawn. Written from the project's calls.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

public class ParticleEngine {

    /** Most particles alive at once. */
    private static final int MAX = 16384;

    /** Makes a provider from the particle type's sprites. */
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    private static final Map<ParticleType<?>, ParticleProvider<?>> PROVIDERS = new ConcurrentHashMap<>();

    private final List<Particle> particles = new ArrayList<>();
    private final RandomSource random = RandomSource.create();

    /** Registers the provider of {@code type}, made from a sprite set named after the type. */
    public static <T extends ParticleOptions> void register(ParticleType<T> type,
                                                           SpriteParticleRegistration<T> registration) {
        Identifier id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
        PROVIDERS.put(type, registration.create(new Sprites(id)));
    }

    public static boolean hasProvider(ParticleType<?> type) {
        return PROVIDERS.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public @Nullable Particle createParticle(ParticleOptions options, ClientLevel level, double x, double y, double z,
                                             double xd, double yd, double zd) {
        ParticleProvider<ParticleOptions> provider =
                (ParticleProvider<ParticleOptions>) PROVIDERS.get(options.getType());
        if (provider == null) {
            return null;
        }
        Particle particle = provider.createParticle(options, level, x, y, z, xd, yd, zd, random);
        if (particle != null) {
            if (particles.size() >= MAX) {
                particles.remove(0);
            }
            particles.add(particle);
        }
        return particle;
    }

    public void tick() {
        for (Particle particle : List.copyOf(particles)) {
            particle.tick();
        }
        particles.removeIf(particle -> !particle.isAlive());
    }

    public void clearParticles() {
        particles.clear();
    }

    /** The particles alive now. */
    public List<Particle> particles() {
        return List.copyOf(particles);
    }

    /** One sprite per particle type, named after it. */
    private record Sprites(@Nullable Identifier id) implements SpriteSet {
        @Override
        public TextureAtlasSprite get(int age, int lifetime) {
            return first();
        }

        @Override
        public TextureAtlasSprite get(RandomSource random) {
            return first();
        }

        @Override
        public TextureAtlasSprite first() {
            return new TextureAtlasSprite(id == null ? Identifier.withDefaultNamespace("missingno") : id);
        }
    }
}
