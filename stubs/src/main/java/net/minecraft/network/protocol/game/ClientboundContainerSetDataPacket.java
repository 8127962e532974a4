// Stand-in for Minecraft's ClientboundContainerSetDataPacket (net.minecraft.network.protocol.game): one changed data
// value of the menu a player has open. Written from the project's calls.
package net.minecraft.network.protocol.game;

/**
 * Unlike Minecraft's, this record is not a Packet.
 */
public record ClientboundContainerSetDataPacket(int containerId, int id, int value) {
}
