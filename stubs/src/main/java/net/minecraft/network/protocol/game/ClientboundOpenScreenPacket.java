// Stand-in for Minecraft's ClientboundOpenScreenPacket (net.minecraft.network.protocol.game): tells the client to
// open the screen of a menu the server opened. Written from the project's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuType;

/**
 * Unlike Minecraft's, this record is not a Packet.
 */
public record ClientboundOpenScreenPacket(int containerId, MenuType<?> type, Component title) {
}
