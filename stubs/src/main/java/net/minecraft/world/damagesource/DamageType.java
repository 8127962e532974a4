// Stand-in for Minecraft's DamageType (net.minecraft.world.damagesource): a kind of damage. Written from the project's calls.
package net.minecraft.world.damagesource;

public record DamageType(String msgId) {
}
