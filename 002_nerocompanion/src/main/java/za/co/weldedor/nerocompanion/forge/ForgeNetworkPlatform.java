/*
 * Sends payloads through the Forge channel: to one player's client, or from the client to the
 * server. Fake players are screened out first, and the return value tells callers whether anything
 * went out.
 */
package za.co.weldedor.nerocompanion.forge;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

import za.co.weldedor.nerocompanion.platform.NetworkPlatform;
import za.co.weldedor.nerocompanion.platform.Services;

/** Forge {@link NetworkPlatform}, over the {@link ForgeCompanionNetwork} channel. */
public final class ForgeNetworkPlatform implements NetworkPlatform {

    @Override
    public boolean sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // Fake or unlisted players have no client to receive anything.
        if (Services.ENTITIES.isFakePlayer(player)) {
            // False tells the caller nothing was sent.
            return false;
        }
        // channel() throws if ForgeCompanionNetwork.register has not run yet.
        ForgeCompanionNetwork.channel().send(payload, PacketDistributor.PLAYER.with(player));
        return true;
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        ForgeCompanionNetwork.channel().send(payload, PacketDistributor.SERVER.noArg());
    }
}
