// Stand-in for Forge's RegisterParticleProvidersEvent (net.minecraftforge.client.event): mods name the provider of
// each of their particle types. Written from the project's calls.
package net.minecraftforge.client.event;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class RegisterParticleProvidersEvent {

    public static final EventBus<RegisterParticleProvidersEvent> BUS =
            EventBus.create(RegisterParticleProvidersEvent.class);

    public <T extends ParticleOptions> void registerSpriteSet(
            ParticleType<T> type, ParticleEngine.SpriteParticleRegistration<T> registration) {
        ParticleEngine.register(type, registration);
    }
}
