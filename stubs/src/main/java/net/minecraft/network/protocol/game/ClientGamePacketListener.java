// Stand-in for Minecraft's ClientGamePacketListener (net.minecraft.network.protocol.game). Written from the project's calls.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
