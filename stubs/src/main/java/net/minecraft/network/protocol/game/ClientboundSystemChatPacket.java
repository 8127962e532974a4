// Stand-in for Minecraft's ClientboundSystemChatPacket (net.minecraft.network.protocol.game): a message the server
// shows a player, in chat or above the hotbar. Written from the project's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;

/**
 * Unlike Minecraft's, this record is not a Packet.
 */
public record ClientboundSystemChatPacket(Component content, boolean overlay) {
}
