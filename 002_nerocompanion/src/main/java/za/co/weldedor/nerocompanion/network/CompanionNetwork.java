/*
 * Gathers every payload type, codec and handler into two static lists, one per direction, which
 * callers read back as read-only views. Server-bound entries route to ServerActions methods that
 * also receive the sending player, while client-bound entries forward the payload to ClientBridge.
 * init must run before the lists are read; until then both are empty and hasPayloads reports
 * false. The lists are only appended to, so entries keep their declaration order.
 */
package za.co.weldedor.nerocompanion.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.nerocompanion.ClientBridge;
import za.co.weldedor.nerocompanion.network.payload.Payloads;

/**
 * Declares every payload the mod speaks and binds it in one place, so the wire surface is
 * reviewable as a single list.
 */
public final class CompanionNetwork {
    public static final String CHANNEL = "main";
    public static final String PROTOCOL_VERSION = "1";

    /**
     * Pairs a payload type with its codec and a handler that receives only the decoded payload.
     */
    public record Clientbound<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, Consumer<T> handler) {
    }

    /**
     * Same shape as Clientbound, but the handler also gets the ServerPlayer who sent the packet.
     */
    public record Serverbound<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, ServerPlayer> handler) {
    }

    /**
     * Plain lists with no locking of their own; init's flag keeps its declarations from being
     * added twice.
     */
    private static final List<Clientbound<?>> CLIENTBOUND = new ArrayList<>();
    private static final List<Serverbound<?>> SERVERBOUND = new ArrayList<>();
    /**
     * Starts false and flips to true on the first init call.
     */
    private static final AtomicBoolean DECLARED = new AtomicBoolean();

    private CompanionNetwork() {
    }

    public static <T extends CustomPacketPayload> void clientbound(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, Consumer<T> handler) {
        CLIENTBOUND.add(new Clientbound<>(type, codec, handler));
    }

    public static <T extends CustomPacketPayload> void serverbound(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, ServerPlayer> handler) {
        SERVERBOUND.add(new Serverbound<>(type, codec, handler));
    }

    /**
     * A read-only view, so entries added later still show through it.
     */
    public static List<Clientbound<?>> clientbound() {
        return Collections.unmodifiableList(CLIENTBOUND);
    }

    public static List<Serverbound<?>> serverbound() {
        return Collections.unmodifiableList(SERVERBOUND);
    }

    /**
     * True once any entry exists, whether added by init or by a direct clientbound or serverbound
     * call.
     */
    public static boolean hasPayloads() {
        return !CLIENTBOUND.isEmpty() || !SERVERBOUND.isEmpty();
    }

    /** Declares every payload exactly once, in a stable order; later calls do nothing. */
    public static void init() {
        // Only the first caller wins the compare-and-set, so two init calls still leave 8
        // server-bound and 6 client-bound entries, not 16 and 12.
        if (!DECLARED.compareAndSet(false, true)) {
            return;
        }
        serverbound(Payloads.SetMode.TYPE, Payloads.SetMode.STREAM_CODEC, ServerActions::setMode);
        serverbound(Payloads.Rename.TYPE, Payloads.Rename.STREAM_CODEC, ServerActions::rename);
        serverbound(Payloads.ChipEdit.TYPE, Payloads.ChipEdit.STREAM_CODEC, ServerActions::chipEdit);
        serverbound(Payloads.Recall.TYPE, Payloads.Recall.STREAM_CODEC, ServerActions::recall);
        serverbound(Payloads.ParkUnpark.TYPE, Payloads.ParkUnpark.STREAM_CODEC, ServerActions::parkUnpark);
        serverbound(Payloads.ApplySkin.TYPE, Payloads.ApplySkin.STREAM_CODEC, ServerActions::applySkin);
        serverbound(Payloads.Reclaim.TYPE, Payloads.Reclaim.STREAM_CODEC, ServerActions::reclaim);
        serverbound(Payloads.OpenCompanion.TYPE, Payloads.OpenCompanion.STREAM_CODEC, ServerActions::openCompanion);

        // ClientBridge.get() runs inside the lambda, so the bridge is looked up each time a packet
        // is handled, not when it is declared.
        clientbound(Payloads.HudSync.TYPE, Payloads.HudSync.STREAM_CODEC, p -> ClientBridge.get().onHudSync(p));
        clientbound(Payloads.CompanionSnapshot.TYPE, Payloads.CompanionSnapshot.STREAM_CODEC,
                p -> ClientBridge.get().onCompanionSnapshot(p));
        clientbound(Payloads.BaySnapshot.TYPE, Payloads.BaySnapshot.STREAM_CODEC,
                p -> ClientBridge.get().onBaySnapshot(p));
        clientbound(Payloads.Chatter.TYPE, Payloads.Chatter.STREAM_CODEC, p -> ClientBridge.get().onChatter(p));
        clientbound(Payloads.ScoutMarks.TYPE, Payloads.ScoutMarks.STREAM_CODEC, p -> ClientBridge.get().onScoutMarks(p));
        clientbound(Payloads.LookCatalogue.TYPE, Payloads.LookCatalogue.STREAM_CODEC,
                p -> ClientBridge.get().onLookCatalogue(p));
    }
}
