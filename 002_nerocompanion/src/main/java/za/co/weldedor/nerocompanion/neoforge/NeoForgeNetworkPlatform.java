package za.co.weldedor.nerocompanion.neoforge;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import za.co.weldedor.nerocompanion.platform.NetworkPlatform;
import za.co.weldedor.nerocompanion.platform.Services;

/**
 * NeoForge payload transport, seen through the platform seam: {@link PacketDistributor} for both directions. The
 * payloads are registered by {@link NeoForgeCompanionNetwork}.
 */
public final class NeoForgeNetworkPlatform implements NetworkPlatform {

    @Override
    public boolean sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // Fake or unlisted players have no client to receive anything.
        if (Services.ENTITIES.isFakePlayer(player)) {
            // False tells the caller nothing was sent.
            return false;
        }
        // Reached only for players that are not fake.
        PacketDistributor.sendToPlayer(player, payload);
        return true;
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
    }
}
