// Stand-in for Minecraft's SimpleParticleType (net.minecraft.core.particles): a particle kind without settings,
// which is its own options. Written from the project's calls.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {

    protected SimpleParticleType(boolean overrideLimiter) {
        super(overrideLimiter);
    }

    @Override
    public SimpleParticleType getType() {
        return this;
    }
}
