package za.co.weldedor.nerocompanion.client.particle;

import java.util.function.Function;

import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;

import za.co.weldedor.nerocompanion.registry.ModParticles;

/**
 * Binds each {@link ModParticles companion particle type} to its
 * {@link CompanionParticle.Provider} through a loader-supplied {@link Sink}.
 */
public final class CompanionParticles {

    /** The one thing a loader must expose: where a particle provider factory is handed in. */
    public interface Sink {
        /**
         * The factory receives the sprite set for that type and returns the provider that will
         * draw with it.
         */
        void register(SimpleParticleType type,
                Function<SpriteSet, ParticleProvider<SimpleParticleType>> factory);
    }

    private CompanionParticles() {}

    /** Wire every companion particle. Called once the particle types are bound. */
    public static void registerAll(Sink sink) {
        // Each type pairs with the Kind of the same name. A new Kind gets no provider from this
        // method unless it has its own line here.
        sink.register(ModParticles.CHARGE_SPARK.get(),
                s -> new CompanionParticle.Provider(s, CompanionParticle.Kind.CHARGE_SPARK));
        sink.register(ModParticles.SLEEP_Z.get(),
                s -> new CompanionParticle.Provider(s, CompanionParticle.Kind.SLEEP_Z));
        sink.register(ModParticles.SCOUT_PING.get(),
                s -> new CompanionParticle.Provider(s, CompanionParticle.Kind.SCOUT_PING));
        sink.register(ModParticles.BOND_HEART.get(),
                s -> new CompanionParticle.Provider(s, CompanionParticle.Kind.BOND_HEART));
        sink.register(ModParticles.SCRAP_PUFF.get(),
                s -> new CompanionParticle.Provider(s, CompanionParticle.Kind.SCRAP_PUFF));
    }
}
