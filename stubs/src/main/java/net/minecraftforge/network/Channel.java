// Stand-in for Forge's Channel (net.minecraftforge.network): a built payload channel that sends its payloads. Nothing
// crosses a network: a sent payload is encoded with its registered stream codec, decoded again, and the decoded copy
// goes to the other side's handler, on the calling thread. A payload for a player also goes on that player's
// connection (ClientboundCustomPayloadPacket) for whoever listens there; its client handler runs when the player is
// the in-process client's (NetworkRegistry.setClientPlayer), or always while no client is set (a run without a
// client: the mod's client bridge does nothing). Written from the project's calls.
package net.minecraftforge.network;

import java.util.Map;
import java.util.function.BiConsumer;

import io.netty.buffer.Unpooled;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

public final class Channel<MSG extends CustomPacketPayload> {

    /**
     * One payload on the channel: its type, codec and handler. Payload channels write to
     * {@link RegistryFriendlyByteBuf}s (ChannelBuilder.payloadChannel()), so the codec reads and writes those.
     */
    record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, CustomPayloadEvent.Context> handler) {
    }

    private final Identifier name;
    private final int protocolVersion;
    private final Map<Identifier, Registration<?>> toServer;
    private final Map<Identifier, Registration<?>> toClient;

    Channel(Identifier name, int protocolVersion, Map<Identifier, Registration<?>> toServer,
            Map<Identifier, Registration<?>> toClient) {
        this.name = name;
        this.protocolVersion = protocolVersion;
        this.toServer = Map.copyOf(toServer);
        this.toClient = Map.copyOf(toClient);
    }

    public void send(MSG message, PacketDistributor.PacketTarget target) {
        if (target.toServer()) {
            Registration<?> registration = find(toServer, message, "server");
            ServerPlayer sender = NetworkRegistry.clientPlayer();
            if (sender == null) {
                throw new IllegalStateException("No client is connected to send " + message.type().id() + " from");
            }
            handle(registration, copy(registration, message), new CustomPayloadEvent.Context(sender));
            return;
        }
        ServerPlayer player = target.player();
        Registration<?> registration = find(toClient, message, "client");
        CustomPacketPayload copy = copy(registration, message);
        ServerPlayer own = NetworkRegistry.clientPlayer();
        if (own == null || own == player) {
            handle(registration, copy, new CustomPayloadEvent.Context(null));
        }
        player.connection.send(new ClientboundCustomPayloadPacket(copy));
    }

    private Registration<?> find(Map<Identifier, Registration<?>> table, CustomPacketPayload payload, String side) {
        Registration<?> registration = table.get(payload.type().id());
        if (registration == null) {
            throw new IllegalArgumentException("Payload " + payload.type().id() + " is not on channel " + name
                    + " to the " + side);
        }
        return registration;
    }

    /** What the other side reads: the payload written with its codec and read back, every byte used. */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T copy(Registration<T> registration, CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        try {
            registration.codec().encode(buf, (T) payload);
            T read = registration.codec().decode(buf);
            if (buf.readableBytes() > 0) {
                throw new IllegalStateException("Payload " + registration.type().id() + " left "
                        + buf.readableBytes() + " bytes unread");
            }
            return read;
        } finally {
            buf.unwrap().release();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void handle(Registration<T> registration, CustomPacketPayload payload,
            CustomPayloadEvent.Context context) {
        registration.handler().accept((T) payload, context);
    }

    @Override
    public String toString() {
        return "Channel[" + name + " v" + protocolVersion + "]";
    }
}
