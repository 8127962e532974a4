/*
 * Checks the stream codecs in Payloads: values are clamped when read, list lengths are capped both
 * when written and when read, an unknown mode byte is mapped to a mode, and an over-long rename is
 * refused.
 */
package za.co.weldedor.nerocompanion.network.payload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.network.payload.Payloads.*;

class PayloadsTest {

    private static final UUID ID = UUID.randomUUID();
    private static final Optional<Identifier> TYPE = Optional.of(Identifier.fromNamespaceAndPath("nerocompanion", "drone"));

    /**
     * Also checks that decode reads exactly the bytes that encode wrote.
     */
    private static <T> T roundTrip(StreamCodec<FriendlyByteBuf, T> codec, T value) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, value);
        T read = codec.decode(buf);
        assertEquals(0, buf.readableBytes(), "bytes left over after " + value);
        return read;
    }

    private static HudEntry hud(int energyPct, int entityId) {
        // The flags add 128 to LOADED and WORKING; the mode bits mark SLEEP as needing a chip and
        // FOLLOW as not needing one.
        return new HudEntry(ID, TYPE, "Nero", CompanionMode.SCOUT, energyPct, 4, HudEntry.LOADED | HudEntry.WORKING | 128,
                entityId, HudEntry.modeBits(true, true, CompanionMode.SLEEP) | HudEntry.modeBits(true, false, CompanionMode.FOLLOW));
    }

    @Test
    void hudRowsClampWhatTheyReadAndKeepModeBits() {
        HudEntry entry = roundTrip(HudSync.STREAM_CODEC, new HudSync(List.of(
                new HudEntry(ID, Optional.empty(), "", CompanionMode.FOLLOW, 120, 9, 0, 0, 0)))).entries().get(0);
        // Energy 120 is read back as 100, and bond level 9 as 4.
        assertEquals(100, entry.energyPct());
        assertEquals(4, entry.bondLevel());
        assertTrue(hud(50, 1).needsChip(CompanionMode.SLEEP));
        assertFalse(hud(50, 1).needsChip(CompanionMode.FOLLOW));
    }

    @Test
    void listsAreBoundedOnTheWire() {
        HudSync many = new HudSync(Collections.nCopies(Wire.MAX_LIST + 6, hud(1, 1)));
        // Writing MAX_LIST + 6 entries sends only MAX_LIST of them.
        assertEquals(Wire.MAX_LIST, roundTrip(HudSync.STREAM_CODEC, many).entries().size());

        FriendlyByteBuf forged = new FriendlyByteBuf(Unpooled.buffer());
        forged.writeVarInt(Wire.MAX_LIST + 1);
        // A hand-written count above MAX_LIST makes decode throw before any entry is read.
        assertThrows(IllegalArgumentException.class, () -> HudSync.STREAM_CODEC.decode(forged));

        FriendlyByteBuf badMode = new FriendlyByteBuf(Unpooled.buffer());
        badMode.writeUUID(ID).writeByte(99).writeBoolean(false);
        // Mode byte 99 is not a known mode and is read as SLEEP.
        assertEquals(CompanionMode.SLEEP, SetMode.STREAM_CODEC.decode(badMode).mode());

        FriendlyByteBuf longName = new FriendlyByteBuf(Unpooled.buffer());
        // A 65-character name is refused when it is encoded.
        assertThrows(IllegalArgumentException.class,
                () -> Rename.STREAM_CODEC.encode(longName, new Rename(ID, "n".repeat(65))));
    }
}
