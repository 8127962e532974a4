package za.co.weldedor.nerocompanion.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

class CompanionRecordTest {

    private static final Identifier TYPE = Identifier.fromNamespaceAndPath("nerocompanion", "drone");
    private static final UUID OWNER = UUID.randomUUID();

    private static CompanionRecord full(int schema) {
        CompoundTag job = new CompoundTag();
        job.putString("job_type", "nerocompanion:mine_job");
        job.putInt("cursor", 12);
        return new CompanionRecord(schema, UUID.randomUUID(), OWNER, TYPE, CompanionMode.MINE, 5_000,
                List.of(new ChipStack(Identifier.fromNamespaceAndPath("nerocompanion", "speed"), 3),
                        new ChipStack(Identifier.fromNamespaceAndPath("nerocompanion", "lamp"), 1)),
                250, Optional.of("Nero"), Optional.of(Identifier.fromNamespaceAndPath("nerocompanion", "skin/rust")),
                Optional.of(Identifier.fromNamespaceAndPath("nerocompanion", "hat/cap")), -77L,
                Optional.of(new HomePos(Identifier.withDefaultNamespace("the_nether"), new BlockPos(-5, -60, 300))),
                job, 7.5f);
    }

    private static Tag encode(CompanionRecord record) {
        return CompanionRecord.CODEC.encodeStart(NbtOps.INSTANCE, record).getOrThrow();
    }

    private static Optional<CompanionRecord> decode(Tag tag, List<String> errors) {
        return CompanionRecord.tryDecode(tag, errors::add);
    }

    @Test
    void recordRoundTripsThroughNbtAndOmitsDefaults() {
        CompanionRecord record = full(CompanionRecord.SCHEMA);
        assertEquals(record, CompanionRecord.CODEC.parse(NbtOps.INSTANCE, encode(record)).getOrThrow());

        CompanionRecord fresh = CompanionRecord.fresh(TYPE, OWNER, CompanionMode.FOLLOW, 100, 0);
        CompoundTag tag = (CompoundTag) encode(fresh);
        assertEquals(List.of("schema", "companion_id", "owner", "type", "mode", "energy"), List.copyOf(tag.keySet()));
        assertEquals(fresh, CompanionRecord.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow());
    }

    @Test
    void schemaOneIsUpgradedAndANewerSchemaIsRefused() {
        List<String> errors = new ArrayList<>();
        CompanionRecord old = full(1);
        CompoundTag tag = (CompoundTag) encode(full(CompanionRecord.SCHEMA));
        tag.putInt("schema", 1);
        CompanionRecord upgraded = decode(tag, errors).orElseThrow();
        assertEquals(CompanionRecord.SCHEMA, upgraded.schema());
        assertEquals(CompanionMode.MINE, upgraded.mode());
        assertEquals(CompanionRecord.SCHEMA, ((CompoundTag) encode(old)).getIntOr("schema", -1));

        tag.putInt("schema", CompanionRecord.SCHEMA + 1);
        assertTrue(decode(tag, errors).isEmpty());
        tag.putInt("schema", 0);
        assertTrue(decode(tag, errors).isEmpty());
        tag.putInt("schema", CompanionRecord.SCHEMA);
        tag.putString("mode", "dance");
        assertTrue(decode(tag, errors).isEmpty());
        assertEquals(List.of("saved by a newer version (schema 3)", "unreadable record", "unreadable record"), errors);
        assertTrue(CompanionRecord.CODEC.encodeStart(NbtOps.INSTANCE, full(3)).isError());
    }

    @Test
    void chipTierDefaultsToOneAndMustStayInRange() {
        CompoundTag chip = new CompoundTag();
        chip.putString("chip", "nerocompanion:lamp");
        assertEquals(1, ChipStack.CODEC.parse(NbtOps.INSTANCE, chip).getOrThrow().tier());
        chip.putInt("tier", 4);
        assertTrue(ChipStack.CODEC.parse(NbtOps.INSTANCE, chip).isError());
        chip.putString("chip", "Not An Id");
        chip.putInt("tier", 2);
        assertTrue(ChipStack.CODEC.parse(NbtOps.INSTANCE, chip).isError());
    }

    @Test
    void streamCodecSendsTheNetworkProjection() {
        CompanionRecord record = full(CompanionRecord.SCHEMA);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        CompanionRecord.STREAM_CODEC.encode(buf, record);
        CompanionRecord sent = CompanionRecord.STREAM_CODEC.decode(buf);
        assertEquals(record.forNetwork(), sent);
        assertEquals(CompanionRecord.NO_OWNER, sent.ownerId());
        assertEquals(Optional.empty(), sent.home());
        assertTrue(sent.jobData().isEmpty());
        assertEquals(record.chips(), sent.chips());
        assertEquals(7.5f, sent.health());
    }

    @Test
    void namesAreCleanedAndCapped() {
        assertEquals("Nero Bot", CompanionRecord.capName("  Nero\u0000 \t\u200B Bot  "));
        assertEquals("abcdefghijklmnopqrstuvwx", CompanionRecord.capName("abcdefghijklmnopqrstuvwxyz"));
        assertEquals("", CompanionRecord.capName("-- !! --"));
        assertEquals("", CompanionRecord.capName(null));
    }
}
