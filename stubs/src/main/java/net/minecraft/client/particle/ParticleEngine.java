// Stand-in for Minecraft's ParticleEngine (net.minecraft.client.particle): the providers registered per particle
// type (through the loaders' particle provider events), and the live particles: a spawn in the client level makes
// one through its type's provider, and each client tick ticks them and drops the dead. Types without a provider
// (the vanilla ones here) spawn nothing. A provider's sprites are the textures its type's description
// (particles/<path>.json in the client's resources) names; with no description the set is empty. Nothing is drawn.
// Written from the project's calls.
package net.minecraft.client.particle;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.jetbrains.annotations.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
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

    /** Registers the provider of {@code type}, made from the sprites its description names. */
    public static <T extends ParticleOptions> void register(ParticleType<T> type,
                                                           SpriteParticleRegistration<T> registration) {
        Identifier id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
        PROVIDERS.put(type, registration.create(new Sprites(id == null ? List.of() : sprites(id))));
    }

    /** One sprite per texture that particles/&lt;path&gt;.json names; none without the file. */
    private static List<TextureAtlasSprite> sprites(Identifier id) {
        Identifier file = Identifier.fromNamespaceAndPath(id.getNamespace(), "particles/" + id.getPath() + ".json");
        Optional<Resource> description = Minecraft.getInstance().getResourceManager().getResource(file);
        List<TextureAtlasSprite> sprites = new ArrayList<>();
        if (description.isPresent()) {
            try (Reader reader = description.get().openAsReader()) {
                JsonElement json = JsonParser.parseReader(reader);
                for (JsonElement texture : json.getAsJsonObject().getAsJsonArray("textures")) {
                    sprites.add(new TextureAtlasSprite(Identifier.parse(texture.getAsString())));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return List.copyOf(sprites);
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
            // The particle is added at once here; Minecraft queues new particles and adds them on
            // its next tick.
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

    /** The sprites of one particle type: the first at birth, the last at the end of its life. */
    private record Sprites(List<TextureAtlasSprite> sprites) implements SpriteSet {
        @Override
        public TextureAtlasSprite get(int age, int lifetime) {
            // Each sprite gets an equal share of the life here. Minecraft picks age * (size - 1) /
            // lifetime, reaching the last sprite only at the end. For example, 4 sprites, lifetime
            // 8 and age 2 give sprite 1 here and sprite 0 there.
            return sprites.get(Math.min(age * sprites.size() / Math.max(1, lifetime), sprites.size() - 1));
        }

        @Override
        public TextureAtlasSprite get(RandomSource random) {
            return sprites.get(random.nextInt(sprites.size()));
        }

        @Override
        public TextureAtlasSprite first() {
            return sprites.get(0);
        }
    }
}
