// Stand-in for Minecraft's Packet (net.minecraft.network.protocol). Written from the project's calls.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
