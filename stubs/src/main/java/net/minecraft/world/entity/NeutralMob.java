// Stand-in for Minecraft's NeutralMob (net.minecraft.world.entity): a mob that attacks only when angered.
// Written from the project's calls.
package net.minecraft.world.entity;

/**
 * Empty here; Minecraft's interface declares the anger-timer methods.
 */
public interface NeutralMob {
}
