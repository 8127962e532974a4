// Stand-in for Minecraft's ParticleProvider (net.minecraft.client.particle): makes the particle for one spawn of a
// particle type. Written from the project's calls.
package net.minecraft.client.particle;

import org.jetbrains.annotations.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.RandomSource;

@FunctionalInterface
public interface ParticleProvider<T extends ParticleOptions> {

    @Nullable Particle createParticle(T options, ClientLevel level, double x, double y, double z, double xd, double yd,
                                      double zd, RandomSource random);
}
