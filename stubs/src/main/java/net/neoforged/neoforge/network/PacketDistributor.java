// Stand-in for NeoForge's PacketDistributor (net.neoforged.neoforge.network): sends registered payloads, from the
// server to a player's client and from the client to the server (see NetworkRegistry for the delivery).
// Written from the project's calls.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {

    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToClient(player, payload);
        for (CustomPacketPayload more : payloads) {
            NetworkRegistry.sendToClient(player, more);
        }
    }

    /** Client side. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToServer(payload);
        for (CustomPacketPayload more : payloads) {
            NetworkRegistry.sendToServer(more);
        }
    }
}
