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

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.look.Look;
import za.co.weldedor.nerocompanion.look.LookKind;
import za.co.weldedor.nerocompanion.look.UnlockRule;
import za.co.weldedor.nerocompanion.network.payload.Payloads.*;

class PayloadsTest {

    private static final UUID ID = UUID.randomUUID();
    private static final BlockPos BAY = new BlockPos(-1_000, -64, 33_000);
    private static final Optional<Identifier> TYPE = Optional.of(Identifier.fromNamespaceAndPath("nerocompanion", "drone"));

    private static <T> T roundTrip(StreamCodec<FriendlyByteBuf, T> codec, T value) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, value);
        T read = codec.decode(buf);
        assertEquals(0, buf.readableBytes(), "bytes left over after " + value);
        return read;
    }

    private static <T> void same(StreamCodec<FriendlyByteBuf, T> codec, T value) {
        assertEquals(value, roundTrip(codec, value));
    }

    private static HudEntry hud(int energyPct, int entityId) {
        return new HudEntry(ID, TYPE, "Nero", CompanionMode.SCOUT, energyPct, 4, HudEntry.LOADED | HudEntry.WORKING | 128,
                entityId, HudEntry.modeBits(true, true, CompanionMode.SLEEP) | HudEntry.modeBits(true, false, CompanionMode.FOLLOW));
    }

    @Test
    void intentPayloadsRoundTrip() {
        same(SetMode.STREAM_CODEC, new SetMode(ID, CompanionMode.GUARD, true));
        same(Rename.STREAM_CODEC, new Rename(ID, "N\u00ebro \u2726"));
        same(ChipEdit.STREAM_CODEC, new ChipEdit(ID, -1, true));
        same(ChipEdit.STREAM_CODEC, new ChipEdit(ID, 5, false));
        same(Recall.STREAM_CODEC, new Recall(ID));
        same(OpenCompanion.STREAM_CODEC, new OpenCompanion(ID));
        same(ParkUnpark.STREAM_CODEC, new ParkUnpark(BAY, ID, false));
        same(Reclaim.STREAM_CODEC, new Reclaim(BAY, ID));
        same(ApplySkin.STREAM_CODEC, new ApplySkin(ID, true, TYPE));
        same(ApplySkin.STREAM_CODEC, new ApplySkin(ID, false, Optional.empty()));
        same(Chatter.STREAM_CODEC, new Chatter(42, "chatter.nerocompanion.idle.3", 2));
    }

    @Test
    void snapshotPayloadsRoundTrip() {
        same(HudSync.STREAM_CODEC, new HudSync(List.of(hud(100, 7), hud(0, -1))));
        same(CompanionSnapshot.STREAM_CODEC, new CompanionSnapshot(ID, TYPE, "Nero", 3, CompanionMode.MINE,
                List.of(new ModeState(CompanionMode.MINE, ModeState.SUPPORTED, Optional.empty()),
                        new ModeState(CompanionMode.GUARD, ModeState.NEEDS_CHIP,
                                Optional.of(Identifier.fromNamespaceAndPath("nerocompanion", "guard_protocol")))),
                24_000, 48_000, 10, 40, 400, 4, -1, 6, 0b101,
                List.of(new ChipView(Identifier.fromNamespaceAndPath("nerocompanion", "speed"), 3)),
                Optional.empty(), TYPE, List.of("nerocompanion:skins/rust"), List.of(),
                CompanionSnapshot.LOADED | CompanionSnapshot.CHARGING | 128, Feedback.ok("gui.ok", "a", "b")));
        BayListEntry row = new BayListEntry(ID, TYPE, "Nero", 55, 12_345L, "50 credits");
        same(BaySnapshot.STREAM_CODEC, new BaySnapshot(BAY, 150_000, 200_000,
                List.of(new BaySlotView(BaySlotView.MINE, ID, TYPE, "Nero", 80, BaySlotView.STATE_CHARGING),
                        BaySlotView.empty()),
                List.of(row), List.of(row, row), 3, 4, Feedback.deny("gui.denied", "x")));
        same(ScoutMarks.STREAM_CODEC, new ScoutMarks(List.of(new Mark(BAY, Mark.ORE), new Mark(BlockPos.ZERO, Mark.HOSTILE)), 600));
        same(LookCatalogue.STREAM_CODEC, new LookCatalogue(List.of(new Look(
                Identifier.fromNamespaceAndPath("nerocompanion", "skins/rust"), LookKind.SKIN, List.of("*"),
                "nerocompanion:entity/{type}_rust", "", 0xFF8800, -1, 4, 2, "nerocompanion:glow/{frame}", "",
                new UnlockRule(UnlockRule.Kind.BOND, "2")))));
    }

    @Test
    void hudRowsClampWhatTheyReadAndKeepModeBits() {
        HudEntry entry = roundTrip(HudSync.STREAM_CODEC, new HudSync(List.of(
                new HudEntry(ID, Optional.empty(), "", CompanionMode.FOLLOW, 120, 9, 0, 0, 0)))).entries().get(0);
        assertEquals(100, entry.energyPct());
        assertEquals(4, entry.bondLevel());
        assertTrue(hud(50, 1).needsChip(CompanionMode.SLEEP));
        assertFalse(hud(50, 1).needsChip(CompanionMode.FOLLOW));
    }

    @Test
    void listsAreBoundedOnTheWire() {
        HudSync many = new HudSync(Collections.nCopies(Wire.MAX_LIST + 6, hud(1, 1)));
        assertEquals(Wire.MAX_LIST, roundTrip(HudSync.STREAM_CODEC, many).entries().size());

        FriendlyByteBuf forged = new FriendlyByteBuf(Unpooled.buffer());
        forged.writeVarInt(Wire.MAX_LIST + 1);
        assertThrows(IllegalArgumentException.class, () -> HudSync.STREAM_CODEC.decode(forged));

        FriendlyByteBuf badMode = new FriendlyByteBuf(Unpooled.buffer());
        badMode.writeUUID(ID).writeByte(99).writeBoolean(false);
        assertEquals(CompanionMode.SLEEP, SetMode.STREAM_CODEC.decode(badMode).mode());

        FriendlyByteBuf longName = new FriendlyByteBuf(Unpooled.buffer());
        assertThrows(IllegalArgumentException.class,
                () -> Rename.STREAM_CODEC.encode(longName, new Rename(ID, "n".repeat(65))));
    }
}
