/*
 * Sends custom payloads to one server player or to the server, leaving the loader's channel
 * details to each implementation.
 */
package za.co.weldedor.nerocompanion.platform;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** Loader-neutral payload transport. */
public interface NetworkPlatform {
    boolean sendToPlayer(ServerPlayer player, CustomPacketPayload payload);
    void sendToServer(CustomPacketPayload payload);
}
