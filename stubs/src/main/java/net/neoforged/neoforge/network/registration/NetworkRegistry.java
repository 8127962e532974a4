// Stand-in for NeoForge's NetworkRegistry (net.neoforged.neoforge.network.registration): the registered payloads
// and their delivery. Nothing crosses a network: a sent payload is encoded with its registered stream codec, decoded
// again, and the decoded copy goes to the other side's handler, on the calling thread. The in-process client says
// which server player is its own through setClientPlayer; without one, payloads for any player reach the client
// handlers (a run without a client: their bridge does nothing), and nothing can be sent to the server.
// Written from the project's calls.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

import io.netty.buffer.Unpooled;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {

    /** One registered payload: its type, codec, handler and the registrar's version. */
    record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version) {
    }

    private static final Map<Identifier, Registration<?>> TO_SERVER = new ConcurrentHashMap<>();
    private static final Map<Identifier, Registration<?>> TO_CLIENT = new ConcurrentHashMap<>();
    private static volatile Supplier<@Nullable ServerPlayer> clientPlayer = () -> null;

    private NetworkRegistry() {
    }

    /** The in-process client's own server player (null while it has none); set by the client stand-in. */
    public static void setClientPlayer(Supplier<@Nullable ServerPlayer> player) {
        clientPlayer = Objects.requireNonNull(player, "player");
    }

    /** Drops every registration: a new boot registers its payloads again. */
    public static void clear() {
        TO_SERVER.clear();
        TO_CLIENT.clear();
    }

    static void register(boolean toServer, Registration<?> registration) {
        Map<Identifier, Registration<?>> table = toServer ? TO_SERVER : TO_CLIENT;
        Identifier id = registration.type().id();
        if (table.putIfAbsent(id, registration) != null) {
            throw new IllegalStateException("Payload " + id + " is already registered to the "
                    + (toServer ? "server" : "client"));
        }
    }

    /** Server side: delivers {@code payload} to {@code player}'s client. */
    public static void sendToClient(ServerPlayer player, CustomPacketPayload payload) {
        Registration<?> registration = find(TO_CLIENT, payload, "client");
        // Always encoded and decoded in this stub; on an in-memory connection NeoForge hands over
        // the payload object without encoding it.
        CustomPacketPayload copy = copy(registration, payload);
        ServerPlayer own = clientPlayer.get();
        if (own == null || own == player) {
            handle(registration, copy, player);
        }
        player.connection.send(new ClientboundCustomPayloadPacket(copy));
    }

    /** Client side: delivers {@code payload} to the server, as sent by the client's player. */
    public static void sendToServer(CustomPacketPayload payload) {
        Registration<?> registration = find(TO_SERVER, payload, "server");
        ServerPlayer sender = clientPlayer.get();
        if (sender == null) {
            throw new IllegalStateException("No client is connected to send " + payload.type().id() + " from");
        }
        handle(registration, copy(registration, payload), sender);
    }

    private static Registration<?> find(Map<Identifier, Registration<?>> table, CustomPacketPayload payload, String side) {
        Registration<?> registration = table.get(payload.type().id());
        if (registration == null) {
            throw new IllegalArgumentException("Payload " + payload.type().id() + " is not registered to the " + side);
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
            ServerPlayer player) {
        IPayloadContext context = () -> player;
        registration.handler().handle((T) payload, context);
    }
}
