// Stand-in for Minecraft's ByteBufCodecs (net.minecraft.network.codec): stream codecs for plain values.
// Written from the project's calls.
package net.minecraft.network.codec;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;

public final class ByteBufCodecs {

    public static final StreamCodec<FriendlyByteBuf, Integer> VAR_INT =
            StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);
    public static final StreamCodec<FriendlyByteBuf, Long> VAR_LONG =
            StreamCodec.of(FriendlyByteBuf::writeVarLong, FriendlyByteBuf::readVarLong);

    private ByteBufCodecs() {
    }

    /** Sends the value as the JSON text its codec writes. */
    public static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistries(Codec<T> codec) {
        // Minecraft sends this as NBT through registry-aware ops, not as JSON text.
        return StreamCodec.of(
                (buf, value) -> buf.writeUtf(codec.encodeStart(JsonOps.INSTANCE, value).getOrThrow().toString(), Integer.MAX_VALUE),
                buf -> codec.parse(JsonOps.INSTANCE, JsonParser.parseString(buf.readUtf(Integer.MAX_VALUE))).getOrThrow());
    }
}
