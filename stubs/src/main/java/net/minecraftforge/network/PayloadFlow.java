// Stand-in for Forge's PayloadFlow (net.minecraftforge.network): adds payloads to a channel being built, each for
// the direction chosen last (serverbound() or clientbound()); build() makes the channel. Written from the project's
// calls.
package net.minecraftforge.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraftforge.event.network.CustomPayloadEvent;

public final class PayloadFlow<B extends FriendlyByteBuf, BASE extends CustomPacketPayload> {

    private final Identifier name;
    private final int protocolVersion;
    private final Map<Identifier, Channel.Registration<?>> toServer = new LinkedHashMap<>();
    private final Map<Identifier, Channel.Registration<?>> toClient = new LinkedHashMap<>();
    private Map<Identifier, Channel.Registration<?>> current;

    PayloadFlow(Identifier name, int protocolVersion) {
        this.name = name;
        this.protocolVersion = protocolVersion;
    }

    /** The payloads added next go from clients to the server. */
    public PayloadFlow<B, BASE> serverbound() {
        current = toServer;
        return this;
    }

    /** The payloads added next go from the server to clients. */
    public PayloadFlow<B, BASE> clientbound() {
        current = toClient;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <MSG extends BASE> PayloadFlow<B, BASE> add(CustomPacketPayload.Type<MSG> type,
            StreamCodec<? super B, MSG> codec, BiConsumer<MSG, CustomPayloadEvent.Context> handler) {
        if (current == null) {
            throw new IllegalStateException("Choose serverbound() or clientbound() before adding " + type.id());
        }
        // Only payload channels are built here, and their B is RegistryFriendlyByteBuf.
        StreamCodec<? super RegistryFriendlyByteBuf, MSG> payloadCodec =
                (StreamCodec<? super RegistryFriendlyByteBuf, MSG>) (StreamCodec<?, MSG>) codec;
        if (current.putIfAbsent(type.id(), new Channel.Registration<>(type, payloadCodec, handler)) != null) {
            throw new IllegalStateException("Payload " + type.id() + " is already on channel " + name
                    + " in that direction");
        }
        return this;
    }

    /** The finished channel. */
    public Channel<BASE> build() {
        return new Channel<>(name, protocolVersion, toServer, toClient);
    }
}
