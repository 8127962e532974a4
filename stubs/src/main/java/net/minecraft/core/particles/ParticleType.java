// Stand-in for Minecraft's ParticleType (net.minecraft.core.particles): a kind of particle. Written from the
// project's calls.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {

    private final boolean overrideLimiter;

    protected ParticleType(boolean overrideLimiter) {
        this.overrideLimiter = overrideLimiter;
    }
}
