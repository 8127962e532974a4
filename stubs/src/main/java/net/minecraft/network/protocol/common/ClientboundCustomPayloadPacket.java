// Stand-in for Minecraft's ClientboundCustomPayloadPacket (net.minecraft.network.protocol.common): a mod payload the
// server sends a player. The loader stand-ins put it on the player's connection (for whoever listens there) after
// handing the payload to the client-side handler themselves. Written from the project's calls.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Unlike Minecraft's, this record is not a Packet.
 */
public record ClientboundCustomPayloadPacket(CustomPacketPayload payload) {
}
