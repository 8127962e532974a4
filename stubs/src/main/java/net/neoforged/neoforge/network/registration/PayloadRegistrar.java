// Stand-in for NeoForge's PayloadRegistrar (net.neoforged.neoforge.network.registration): registers payloads with
// their stream codec and handler, for one direction of the game connection. Written from the project's calls.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {

    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    /** A payload clients send to the server; {@code handler} runs on the server. */
    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        NetworkRegistry.register(true, new NetworkRegistry.Registration<>(type, reader, handler, version));
        return this;
    }

    /** A payload the server sends to clients; {@code handler} runs on the client. */
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        NetworkRegistry.register(false, new NetworkRegistry.Registration<>(type, reader, handler, version));
        return this;
    }
}
