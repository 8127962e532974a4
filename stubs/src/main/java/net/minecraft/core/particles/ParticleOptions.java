// Stand-in for Minecraft's ParticleOptions (net.minecraft.core.particles): one particle to show, with its
// settings; the stand-in shows nothing. Written from the project's calls.
package net.minecraft.core.particles;

public interface ParticleOptions {

    ParticleType<?> getType();
}
