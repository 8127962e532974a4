/*
 * Builds the single Forge payload channel once and hands it out to senders. register walks
 * CompanionNetwork's serverbound list, switches the flow to clientbound, walks that list, then
 * builds and stores the channel; channel() throws until that has happened. Each handler wraps the
 * shared one with enqueueWork so it runs on the game thread, and marks the packet handled.
 */
package za.co.weldedor.nerocompanion.forge;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.Channel;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.PayloadFlow;

import za.co.weldedor.nerocompanion.network.CompanionNetwork;

/**
 * The Forge payload channel, {@code nerocompanion:main} at protocol
 * {@link CompanionNetwork#PROTOCOL_VERSION}, carrying every payload {@link CompanionNetwork}
 * declares.
 *
 * <p>Forge hands payloads to handlers off the game thread, so each handler queues its work
 * there.
 */
public final class ForgeCompanionNetwork {

    /**
     * Written once by register and read by channel() from any thread; volatile makes the built
     * value visible across threads.
     */
    private static volatile Channel<CustomPacketPayload> channel;

    private ForgeCompanionNetwork() {
    }

    public static void register() {
        PayloadFlow<RegistryFriendlyByteBuf, CustomPacketPayload> flow = ChannelBuilder
                .named(Identifier.fromNamespaceAndPath("nerocompanion", CompanionNetwork.CHANNEL))
                .networkProtocolVersion(Integer.parseInt(CompanionNetwork.PROTOCOL_VERSION))
                .payloadChannel()
                .play()
                .serverbound();
        // Every serverbound payload must be added before the flow switches to clientbound at the
        // next step.
        for (CompanionNetwork.Serverbound<?> entry : CompanionNetwork.serverbound()) {
            flow = toServer(flow, entry);
        }
        flow = flow.clientbound();
        for (CompanionNetwork.Clientbound<?> entry : CompanionNetwork.clientbound()) {
            flow = toClient(flow, entry);
        }
        channel = flow.build();
    }

    /** The channel built by {@link #register()}. */
    static Channel<CustomPacketPayload> channel() {
        // The field is read once into a local, so the null check and the return see the same
        // value.
        Channel<CustomPacketPayload> built = channel;
        if (built == null) {
            throw new IllegalStateException("ForgeCompanionNetwork.register() has not run");
        }
        return built;
    }

    private static <T extends CustomPacketPayload> PayloadFlow<RegistryFriendlyByteBuf, CustomPacketPayload> toServer(
            PayloadFlow<RegistryFriendlyByteBuf, CustomPacketPayload> flow, CompanionNetwork.Serverbound<T> entry) {
        return flow.add(entry.type(), entry.codec(), (payload, context) -> {
            ServerPlayer sender = context.getSender();
            // A payload with no sender queues no work, but is still marked handled.
            if (sender != null) {
                context.enqueueWork(() -> entry.handler().accept(payload, sender));
            }
            context.setPacketHandled(true);
        });
    }

    private static <T extends CustomPacketPayload> PayloadFlow<RegistryFriendlyByteBuf, CustomPacketPayload> toClient(
            PayloadFlow<RegistryFriendlyByteBuf, CustomPacketPayload> flow, CompanionNetwork.Clientbound<T> entry) {
        return flow.add(entry.type(), entry.codec(), (payload, context) -> {
            // The client side has no sender to check, so every clientbound payload is queued.
            context.enqueueWork(() -> entry.handler().accept(payload));
            context.setPacketHandled(true);
        });
    }
}
