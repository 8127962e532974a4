/*
 * Encodes and decodes the fields shared by companion payloads on a FriendlyByteBuf: a mode as one
 * ordinal byte, strings capped at MAX_STRING, an optional identifier as a string where empty means
 * absent, and lists prefixed by a VarInt count capped at MAX_LIST. Each writer has a same-named
 * reader, and callers must read fields in the order they were written, with the same limits, or
 * later fields misalign.
 */
package za.co.weldedor.nerocompanion.network.payload;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import za.co.weldedor.nerocompanion.entity.CompanionMode;

/** Shared codec helpers for companion payloads. */
public final class Wire {

    /** Hard cap on any list read off the wire. */
    public static final int MAX_LIST = 64;
    /**
     * Both writeUtf and readUtf receive this as their maximum length, for every string and
     * identifier field.
     */
    public static final int MAX_STRING = 256;

    private Wire() {}

    public static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(
            String path, Class<T> payloadClass) {
        // Every payload type gets the "nerocompanion" namespace; for example, path "chatter"
        // becomes nerocompanion:chatter.
        Identifier id = Identifier.fromNamespaceAndPath("nerocompanion", path);
        return new CustomPacketPayload.Type<>(id);
    }

    // --- CompanionMode ---
    public static void mode(FriendlyByteBuf buf, CompanionMode mode) {
        buf.writeByte(mode.ordinal());
    }

    public static CompanionMode mode(FriendlyByteBuf buf) {
        return CompanionMode.byOrdinal(buf.readByte());
    }

    // --- Strings / optional resource ids (empty string = empty) ---
    public static void string(FriendlyByteBuf buf, String value) {
        buf.writeUtf(value, MAX_STRING);
    }

    public static String string(FriendlyByteBuf buf) {
        return buf.readUtf(MAX_STRING);
    }

    public static void id(FriendlyByteBuf buf, Optional<Identifier> id) {
        // An absent id is written as the empty string, which the reader turns back into
        // Optional.empty().
        buf.writeUtf(id.map(Identifier::toString).orElse(""), MAX_STRING);
    }

    public static Optional<Identifier> id(FriendlyByteBuf buf) {
        String raw = buf.readUtf(MAX_STRING);
        // A non-empty string that Identifier.tryParse cannot parse gives null, so it also decodes
        // as empty instead of failing.
        return raw.isEmpty() ? Optional.empty() : Optional.ofNullable(Identifier.tryParse(raw));
    }

    // --- Bounded lists ---
    public static <B extends FriendlyByteBuf, T> void list(
            B buf, List<T> list, BiConsumer<B, T> writer) {
        // Longer lists are cut to their first MAX_LIST elements, so the count written always
        // matches the elements sent; for example, 70 entries send 64.
        int count = Math.min(MAX_LIST, list.size());
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            writer.accept(buf, list.get(i));
        }
    }

    public static <B extends FriendlyByteBuf, T> List<T> list(
            B buf, Function<B, T> reader) {
        int count = buf.readVarInt();
        // Negative or oversized counts are rejected before the ArrayList is sized from them.
        if (count < 0 || count > MAX_LIST) {
            throw new IllegalArgumentException("list too long: " + count);
        }
        List<T> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            out.add(reader.apply(buf));
        }
        // The result is an unmodifiable copy, and List.copyOf throws if the reader produced a null
        // element.
        return List.copyOf(out);
    }
}
