package za.co.weldedor.nerocompanion.neoforge;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import za.co.weldedor.nerocompanion.network.CompanionNetwork;

/**
 * Registers every payload {@link CompanionNetwork} declares with NeoForge, at {@link CompanionNetwork#PROTOCOL_VERSION}.
 * NeoForge keys payloads by their own ids, so the channel name has no part here. Handlers run on the main thread
 * (NeoForge's default), which is where the server actions expect to be.
 */
public final class NeoForgeCompanionNetwork {

    private NeoForgeCompanionNetwork() {
    }

    public static void register(IEventBus modEventBus) {
        // Payload registration is posted on the mod bus, so the listener goes there.
        modEventBus.addListener(NeoForgeCompanionNetwork::onRegisterPayloads);
    }

    private static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
        // Client and server register under the same version string.
        PayloadRegistrar registrar = event.registrar(CompanionNetwork.PROTOCOL_VERSION);
        // Both directions are registered on both sides. Each handler only runs where its payload
        // is received.
        CompanionNetwork.serverbound().forEach(entry -> toServer(registrar, entry));
        CompanionNetwork.clientbound().forEach(entry -> toClient(registrar, entry));
    }

    private static <T extends CustomPacketPayload> void toServer(PayloadRegistrar registrar,
            CompanionNetwork.Serverbound<T> entry) {
        registrar.playToServer(entry.type(), entry.codec(), (payload, context) -> {
            // Server-bound payloads always arrive from a server player.
            if (context.player() instanceof ServerPlayer player) {
                entry.handler().accept(payload, player);
            }
        });
    }

    private static <T extends CustomPacketPayload> void toClient(PayloadRegistrar registrar,
            CompanionNetwork.Clientbound<T> entry) {
        // Client handlers take the payload alone, with no player.
        registrar.playToClient(entry.type(), entry.codec(), (payload, context) -> entry.handler().accept(payload));
    }
}
