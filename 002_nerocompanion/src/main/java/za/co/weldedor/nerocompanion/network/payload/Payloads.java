/*
 * Declares the mod's custom network payloads as immutable records, each holding a companion UUID,
 * a bay position, or a snapshot of what a screen or the HUD shows, together with the byte layout
 * used to send it. Each record that implements CustomPacketPayload exposes a TYPE built by
 * Wire.type from a short name, and a STREAM_CODEC that pairs its encoder with its decoder. Nested
 * row records such as HudEntry, ChipView or BaySlotView instead offer package-private write and
 * read methods, which the parent codecs hand to Wire.list. The buffer carries no field tags, so
 * each decoder must read fields in exactly the order its encoder writes them. Compact constructors
 * copy the lists they receive, and two of them also cap the list length.
 */
package za.co.weldedor.nerocompanion.network.payload;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.look.Look;

/** Every custom payload record and its stream codec. */
public final class Payloads {

    /**
     * The private constructor keeps this holder from being instantiated; it only groups the nested
     * records and the snapshot codec methods.
     */
    private Payloads() {}

    /** An outcome message: success flag, translation key and its arguments. */
    public record Feedback(boolean ok, String key, List<String> args) {
        /**
         * Shared instance with ok set and an empty argument list; because args is stored as an
         * immutable list, the one instance can be handed out repeatedly.
         */
        public static final Feedback NONE = new Feedback(true, "", List.of());

        public Feedback {
            // List.copyOf makes an immutable copy, so later changes to the caller's list never
            // reach the record, and a null list or element throws NullPointerException here; read
            // also goes through this constructor, so decoded values get the same treatment.
            args = List.copyOf(args);
        }

        public static Feedback ok(String key, String... args) {
            // The varargs become the argument list in call order, e.g. ok("k", "3", "Bob") yields
            // args ["3", "Bob"]; a null argument makes List.of throw.
            return new Feedback(true, key, List.of(args));
        }

        public static Feedback deny(String key, String... args) {
            // Same shape as ok but with the flag false, so the receiver can tell a refusal from a
            // success by the boolean alone.
            return new Feedback(false, key, List.of(args));
        }

        static void write(FriendlyByteBuf buf, Feedback f) {
            // The layout is the boolean, then the key, then the argument list; read must consume
            // these three in the same order.
            buf.writeBoolean(f.ok);
            Wire.string(buf, f.key);
            Wire.list(buf, f.args, Wire::string);
        }

        static Feedback read(FriendlyByteBuf buf) {
            // Java evaluates constructor arguments left to right, so the boolean is read before
            // the key and the key before the list; every inline decoder in this file relies on
            // that ordering.
            return new Feedback(buf.readBoolean(), Wire.string(buf), Wire.list(buf, Wire::string));
        }
    }

    // ---------- panel intents ----------

    public record SetMode(UUID companionId, CompanionMode mode, boolean comeHere) implements CustomPacketPayload {

        public static final Type<SetMode> TYPE = Wire.type("set_mode", SetMode.class);
        /**
         * StreamCodec.of takes the encoder first and the decoder second; both lambdas just
         * delegate to the private static methods below.
         */
        public static final StreamCodec<FriendlyByteBuf, SetMode> STREAM_CODEC =
                StreamCodec.of((buf, p) -> encode(buf, p), buf -> decode(buf));

        private static SetMode decode(FriendlyByteBuf buf) {
            // Reads the UUID, the mode, then the come-here flag, exactly as encode writes them;
            // swapping any two would misread every field that follows.
            return new SetMode(buf.readUUID(), Wire.mode(buf), buf.readBoolean());
        }

        private static void encode(FriendlyByteBuf buf, SetMode p) {
            buf.writeUUID(p.companionId);
            Wire.mode(buf, p.mode);
            buf.writeBoolean(p.comeHere);
        }

        @Override
        public Type<SetMode> type() {
            return TYPE;
        }
    }

    /**
     * Asks for the companion with companionId to be given the new name.
     */
    public record Rename(UUID companionId, String name) implements CustomPacketPayload {

        public static final Type<Rename> TYPE = Wire.type("rename", Rename.class);
        public static final StreamCodec<FriendlyByteBuf, Rename> STREAM_CODEC =
                StreamCodec.of((buf, p) -> encode(buf, p), buf -> decode(buf));

        private static Rename decode(FriendlyByteBuf buf) {
            // readUtf with a limit of 64 rejects a longer string during decoding, matching the
            // limit used by encode.
            return new Rename(buf.readUUID(), buf.readUtf(64));
        }

        private static void encode(FriendlyByteBuf buf, Rename p) {
            buf.writeUUID(p.companionId);
            // writeUtf with the same 64-character limit throws when the name is longer, so an
            // overlong name fails here before anything is sent.
            buf.writeUtf(p.name, 64);
        }

        @Override
        public Type<Rename> type() {
            return TYPE;
        }
    }

    /** Chip panel edit; {@code slot} is sent offset by one so that -1 encodes compactly. */
    public record ChipEdit(UUID companionId, int slot, boolean insert) implements CustomPacketPayload {

        public static final Type<ChipEdit> TYPE = Wire.type("chip_edit", ChipEdit.class);
        public static final StreamCodec<FriendlyByteBuf, ChipEdit> STREAM_CODEC =
                StreamCodec.of((buf, p) -> encode(buf, p), buf -> decode(buf));

        private static ChipEdit decode(FriendlyByteBuf buf) {
            // Worked numbers: a wire value of 0 decodes to slot -1, and a wire value of 6 decodes
            // to slot 5.
            return new ChipEdit(buf.readUUID(), buf.readVarInt() - 1, buf.readBoolean());
        }

        private static void encode(FriendlyByteBuf buf, ChipEdit p) {
            buf.writeUUID(p.companionId);
            // For example, slot -1 goes out as 0, a one-byte VarInt, where a raw -1 would need
            // five bytes; slot 5 goes out as 6.
            buf.writeVarInt(p.slot + 1);
            buf.writeBoolean(p.insert);
        }

        @Override
        public Type<ChipEdit> type() {
            return TYPE;
        }
    }

    /** Recall request for one companion. */
    public record Recall(UUID companionId) implements CustomPacketPayload {

        public static final Type<Recall> TYPE = Wire.type("recall", Recall.class);
        public static final StreamCodec<FriendlyByteBuf, Recall> STREAM_CODEC =
                StreamCodec.of((buf, p) -> encode(buf, p), buf -> decode(buf));

        private static Recall decode(FriendlyByteBuf buf) {
            // The entire payload is the 16-byte UUID from readUUID.
            return new Recall(buf.readUUID());
        }

        private static void encode(FriendlyByteBuf buf, Recall p) {
            buf.writeUUID(p.companionId);
        }

        @Override
        public Type<Recall> type() {
            return TYPE;
        }
    }

    // ---------- bay and companion actions ----------

    /** Park or unpark a companion at {@code bay}. */
    public record ParkUnpark(BlockPos bay, UUID companionId, boolean park) implements CustomPacketPayload {

        public static final Type<ParkUnpark> TYPE = Wire.type("park_unpark", ParkUnpark.class);
        public static final StreamCodec<FriendlyByteBuf, ParkUnpark> STREAM_CODEC =
                StreamCodec.of((buf, p) -> encode(buf, p), buf -> decode(buf));

        private static ParkUnpark decode(FriendlyByteBuf buf) {
            // The bay position comes first, then the companion, then the flag that chooses parking
            // over unparking.
            return new ParkUnpark(buf.readBlockPos(), buf.readUUID(), buf.readBoolean());
        }

        private static void encode(FriendlyByteBuf buf, ParkUnpark p) {
            buf.writeBlockPos(p.bay);
            buf.writeUUID(p.companionId);
            buf.writeBoolean(p.park);
        }

        @Override
        public Type<ParkUnpark> type() {
            return TYPE;
        }
    }

    /** A skin or hat ({@code hat} true) pick for a companion. */
    public record ApplySkin(UUID companionId, boolean hat, Optional<Identifier> id) implements CustomPacketPayload {

        public static final Type<ApplySkin> TYPE = Wire.type("apply_skin", ApplySkin.class);
        public static final StreamCodec<FriendlyByteBuf, ApplySkin> STREAM_CODEC =
                StreamCodec.of((buf, p) -> encode(buf, p), buf -> decode(buf));

        private static ApplySkin decode(FriendlyByteBuf buf) {
            // The optional identifier goes through the Wire.id read/write pair, so both sides must
            // use that pair for this field.
            return new ApplySkin(buf.readUUID(), buf.readBoolean(), Wire.id(buf));
        }

        private static void encode(FriendlyByteBuf buf, ApplySkin p) {
            buf.writeUUID(p.companionId);
            buf.writeBoolean(p.hat);
            Wire.id(buf, p.id);
        }

        @Override
        public Type<ApplySkin> type() {
            return TYPE;
        }
    }

    /** Reclaim a companion into {@code bay}. */
    public record Reclaim(BlockPos bay, UUID companionId) implements CustomPacketPayload {

        /**
         * Same layout as ParkUnpark without the trailing boolean.
         */
        public static final Type<Reclaim> TYPE = Wire.type("reclaim", Reclaim.class);
        public static final StreamCodec<FriendlyByteBuf, Reclaim> STREAM_CODEC =
                StreamCodec.of((buf, p) -> encode(buf, p), buf -> decode(buf));

        private static Reclaim decode(FriendlyByteBuf buf) {
            return new Reclaim(buf.readBlockPos(), buf.readUUID());
        }

        private static void encode(FriendlyByteBuf buf, Reclaim p) {
            buf.writeBlockPos(p.bay);
            buf.writeUUID(p.companionId);
        }

        @Override
        public Type<Reclaim> type() {
            return TYPE;
        }
    }

    /** Request to open a companion's panel. */
    public record OpenCompanion(UUID companionId) implements CustomPacketPayload {

        /**
         * Same wire shape as Recall, a single UUID, so only the payload TYPE tells the two apart.
         */
        public static final Type<OpenCompanion> TYPE = Wire.type("open_companion", OpenCompanion.class);
        public static final StreamCodec<FriendlyByteBuf, OpenCompanion> STREAM_CODEC =
                StreamCodec.of((buf, p) -> encode(buf, p), buf -> decode(buf));

        private static OpenCompanion decode(FriendlyByteBuf buf) {
            return new OpenCompanion(buf.readUUID());
        }

        private static void encode(FriendlyByteBuf buf, OpenCompanion p) {
            buf.writeUUID(p.companionId);
        }

        @Override
        public Type<OpenCompanion> type() {
            return TYPE;
        }
    }

    // ---------- the companion HUD ----------

    /** One HUD row. */
    public record HudEntry(
            UUID companionId,
            Optional<Identifier> type,
            String name,
            CompanionMode mode,
            int energyPct,
            int bondLevel,
            int flags,
            int entityId,
            // Bit i = the companion supports CompanionMode i;
            // bit 8+i = that mode's assignment needs a chip it lacks.
            int modes) {

        /**
         * Bit values for flags. They differ from CompanionSnapshot's constants (LOW_BATTERY is 4
         * here but 2 there), so the two sets must not be mixed.
         */
        public static final int LOADED = 1;
        public static final int SLEEPING = 2;
        public static final int LOW_BATTERY = 4;
        public static final int WORKING = 8;

        public boolean has(int flag) {
            // True when any bit of flag is set; with a combined mask such as LOADED | WORKING it
            // reports whether either one is set.
            return (flags & flag) != 0;
        }

        /** One mode's contribution to {@link #modes}. */
        public static int modeBits(boolean supported, boolean needsChip, CompanionMode mode) {
            // Worked example: a mode with ordinal 2 that is supported and needs a chip gives (1 <<
            // 2) | (1 << 10) = 4 + 1024 = 1028. Callers OR one result per mode, and the two halves
            // stay apart only while every ordinal is below 8.
            return (supported ? 1 << mode.ordinal() : 0) | (needsChip ? 1 << (8 + mode.ordinal()) : 0);
        }

        public boolean supports(CompanionMode mode) {
            // Tests bit ordinal, e.g. ordinal 1 checks value 2.
            return (modes & (1 << mode.ordinal())) != 0;
        }

        public boolean needsChip(CompanionMode mode) {
            // Tests bit 8 + ordinal, e.g. ordinal 1 checks value 512.
            return (modes & (1 << (8 + mode.ordinal()))) != 0;
        }

        /**
         * writeByte keeps only the low eight bits of percent, bond level and flags. Modes goes out
         * as a VarInt because it uses bits 8 and above.
         */
        static void write(FriendlyByteBuf buf, HudEntry e) {
            buf.writeUUID(e.companionId);
            Wire.id(buf, e.type);
            Wire.string(buf, e.name);
            Wire.mode(buf, e.mode);
            buf.writeByte(e.energyPct);
            buf.writeByte(e.bondLevel);
            buf.writeByte(e.flags);
            // The +1 offset sends an entity id of -1 as 0, a single VarInt byte; read subtracts it
            // again.
            buf.writeVarInt(e.entityId + 1);
            buf.writeVarInt(e.modes);
        }

        static HudEntry read(FriendlyByteBuf buf) {
            // readByte returns a signed value, so percent is clamped to 0..100 (a byte of 120
            // reads back as 100), bond level to 0..4, and flags is masked with 0xFF to undo sign
            // extension; the entity id loses its +1 offset.
            return new HudEntry(
                    buf.readUUID(),
                    Wire.id(buf),
                    Wire.string(buf),
                    Wire.mode(buf),
                    Math.max(0, Math.min(100, buf.readByte())),
                    Math.max(0, Math.min(4, buf.readByte())),
                    buf.readByte() & 0xFF,
                    buf.readVarInt() - 1,
                    buf.readVarInt());
        }
    }

    /** HUD rows for the player's companions. */
    public record HudSync(List<HudEntry> entries) implements CustomPacketPayload {

        public static final Type<HudSync> TYPE = Wire.type("hud_sync", HudSync.class);
        public static final StreamCodec<FriendlyByteBuf, HudSync> STREAM_CODEC =
                StreamCodec.of((buf, p) -> encode(buf, p), buf -> decode(buf));

        public HudSync {
            // Makes the row list immutable, on construction and on decode alike, since decode
            // calls this constructor.
            entries = List.copyOf(entries);
        }

        private static HudSync decode(FriendlyByteBuf buf) {
            // Each row is decoded by HudEntry.read, so rows keep that record's field order.
            return new HudSync(Wire.list(buf, HudEntry::read));
        }

        private static void encode(FriendlyByteBuf buf, HudSync p) {
            Wire.list(buf, p.entries, HudEntry::write);
        }

        @Override
        public Type<HudSync> type() {
            return TYPE;
        }
    }

    // ---------- companion detail snapshot ----------

    public record ChipView(Identifier chip, int tier) {
        static void write(FriendlyByteBuf buf, ChipView c) {
            // The chip goes out as its string form rather than through Wire.id because it is not
            // optional; the tier follows as one byte.
            Wire.string(buf, c.chip.toString());
            buf.writeByte(c.tier);
        }

        static ChipView read(FriendlyByteBuf buf) {
            // tryParse returns null for text that is not a valid identifier; the next line
            // substitutes nerocompanion:unknown, so one bad chip row does not fail the whole
            // decode.
            Identifier id = Identifier.tryParse(Wire.string(buf));
            return new ChipView(id == null ? Identifier.fromNamespaceAndPath("nerocompanion", "unknown") : id, buf.readByte());
        }
    }

    /**
     * One mode's standing for the panel. State holds one of the constants below, and chip is an
     * optional identifier.
     */
    public record ModeState(CompanionMode mode, int state, Optional<Identifier> chip) {

        /**
         * Values for state, sent as one byte and read back signed, so these small values arrive
         * unchanged.
         */
        public static final int SUPPORTED    = 0;
        public static final int TYPE_CANT    = 1;
        public static final int NEEDS_CHIP   = 2;

        static void write(FriendlyByteBuf buf, ModeState m) {
            Wire.mode(buf, m.mode);
            buf.writeByte(m.state);
            Wire.id(buf, m.chip);
        }

        static ModeState read(FriendlyByteBuf buf) {
            // Reads the mode, the state byte, then the optional chip, in the order write sends
            // them.
            return new ModeState(Wire.mode(buf), buf.readByte(), Wire.id(buf));
        }
    }

    /** Everything the companion panel shows. */
    public record CompanionSnapshot(
            UUID companionId,
            Optional<Identifier> chassis,
            String name,
            int trait,
            CompanionMode mode,
            List<ModeState> modes,
            long energyFe,
            long capacityFe,
            long drainIdleFePerSec,
            long drainActiveFePerSec,
            long chargingFePerTick,
            int bondLevel,
            int bondPointsToNext, // may be -1, hence the +1 offset on the wire
            int chipSlots,
            int chipCategoryMask,
            List<ChipView> chips,
            Optional<Identifier> skin,
            Optional<Identifier> hat,
            List<String> unlockedSkins,
            List<String> unlockedHats,
            int flags,
            Feedback feedback)
            implements CustomPacketPayload {

        /**
         * Bit values for flags, numbered independently of HudEntry's set.
         */
        public static final int LOADED = 1;
        public static final int LOW_BATTERY = 2;
        public static final int SLEEPING = 4;
        public static final int AWAY = 8;
        public static final int CHARGING = 16;

        public static final Type<CompanionSnapshot> TYPE = Wire.type("companion_snapshot", CompanionSnapshot.class);
        /**
         * Unlike the other payloads, this codec points at the outer static methods writeSnapshot
         * and readSnapshot, which must list fields in the same order.
         */
        public static final StreamCodec<FriendlyByteBuf, CompanionSnapshot> STREAM_CODEC =
                StreamCodec.of(Payloads::writeSnapshot, Payloads::readSnapshot);

        public CompanionSnapshot {
            // All four list components are copied here, so a null in any of them throws, both when
            // a snapshot is built and when one is decoded.
            modes = List.copyOf(modes);
            chips = List.copyOf(chips);
            unlockedSkins = List.copyOf(unlockedSkins);
            unlockedHats = List.copyOf(unlockedHats);
        }

        public boolean has(int flag) {
            return (flags & flag) != 0;
        }

        /** The shipped state for {@code mode} — {@code TYPE_CANT} for anything absent. */
        public ModeState modeState(CompanionMode mode) {
            // A linear scan that returns the first entry whose mode matches; if the list held two
            // entries for one mode, the later one would never be returned.
            for (ModeState state : modes) {
                if (state.mode() == mode) return state;
            }
            // A fresh fallback with no chip, e.g. when modes is empty, every mode reports
            // TYPE_CANT.
            return new ModeState(mode, ModeState.TYPE_CANT, Optional.empty());
        }

        @Override
        public Type<CompanionSnapshot> type() {
            return TYPE;
        }
    }

    /**
     * Writes all 22 components in declaration order. The energy and drain figures use VarLong, so
     * small values take few bytes.
     */
    private static void writeSnapshot(FriendlyByteBuf buf, CompanionSnapshot s) {
        buf.writeUUID(s.companionId());
        Wire.id(buf, s.chassis());
        Wire.string(buf, s.name());
        // Trait is a single byte, and readSnapshot reads it back signed without masking.
        buf.writeByte(s.trait());
        Wire.mode(buf, s.mode());
        Wire.list(buf, s.modes(), ModeState::write);
        buf.writeVarLong(s.energyFe());
        buf.writeVarLong(s.capacityFe());
        buf.writeVarLong(s.drainIdleFePerSec());
        buf.writeVarLong(s.drainActiveFePerSec());
        buf.writeVarLong(s.chargingFePerTick());
        buf.writeByte(s.bondLevel());
        // For example, -1 goes out as 0 and 250 goes out as 251.
        buf.writeVarInt(s.bondPointsToNext() + 1);
        buf.writeByte(s.chipSlots());
        buf.writeByte(s.chipCategoryMask());
        Wire.list(buf, s.chips(), ChipView::write);
        Wire.id(buf, s.skin());
        Wire.id(buf, s.hat());
        Wire.list(buf, s.unlockedSkins(), Wire::string);
        Wire.list(buf, s.unlockedHats(), Wire::string);
        // Flags is one byte and is read back masked to 0..255; Feedback's fields close the
        // payload.
        buf.writeByte(s.flags());
        Feedback.write(buf, s.feedback());
    }

    private static CompanionSnapshot readSnapshot(FriendlyByteBuf buf) {
        // The arguments follow component order, and left-to-right evaluation makes the reads match
        // writeSnapshot. Trait, bond level, chip slots and category mask come back as signed
        // bytes, while flags is masked.
        return new CompanionSnapshot(
                buf.readUUID(),
                Wire.id(buf),
                Wire.string(buf),
                buf.readByte(),
                Wire.mode(buf),
                Wire.list(buf, ModeState::read),
                buf.readVarLong(),
                buf.readVarLong(),
                buf.readVarLong(),
                buf.readVarLong(),
                buf.readVarLong(),
                buf.readByte(),
                buf.readVarInt() - 1,
                buf.readByte(),
                buf.readByte(),
                Wire.list(buf, ChipView::read),
                Wire.id(buf),
                Wire.id(buf),
                Wire.list(buf, Wire::string),
                Wire.list(buf, Wire::string),
                buf.readByte() & 0xFF,
                Feedback.read(buf));
    }

    // ---------- bay snapshot ----------

    /** One bay slot. */
    public record BaySlotView(int kind, UUID companionId, Optional<Identifier> type, String name, int energyPct, int state) {

        /**
         * Values for kind: no companion, the viewer's own, or someone else's.
         */
        public static final int EMPTY = 0;
        public static final int MINE = 1;
        public static final int FOREIGN = 2;

        /**
         * Values for state, sent as one byte.
         */
        public static final int STATE_PARKED = 0;
        public static final int STATE_CHARGING = 1;
        public static final int STATE_FULL = 2;

        public static final UUID NONE = new UUID(0L, 0L);

        /**
         * Builds a slot of kind EMPTY with the NONE id, no type, an empty name, zero energy and
         * STATE_PARKED. Every field is still written, so an empty slot costs the same UUID bytes
         * as a filled one.
         */
        public static BaySlotView empty() {
            return new BaySlotView(EMPTY, NONE, Optional.empty(), "", 0, STATE_PARKED);
        }

        static void write(FriendlyByteBuf buf, BaySlotView v) {
            buf.writeByte(v.kind);
            buf.writeUUID(v.companionId);
            Wire.id(buf, v.type);
            Wire.string(buf, v.name);
            buf.writeByte(v.energyPct);
            buf.writeByte(v.state);
        }

        static BaySlotView read(FriendlyByteBuf buf) {
            // Kind, energy percent and state come back as signed bytes; the field order matches
            // write.
            return new BaySlotView(buf.readByte(), buf.readUUID(), Wire.id(buf), Wire.string(buf), buf.readByte(), buf.readByte());
        }
    }

    /** A roster row for the nearby or lost list. */
    public record BayListEntry(UUID companionId, Optional<Identifier> type, String name, int energyPct, long minutesAgo, String cost) {

        static void write(FriendlyByteBuf buf, BayListEntry e) {
            // MinutesAgo goes out as a VarLong, and cost travels as a string rather than a number.
            buf.writeUUID(e.companionId);
            Wire.id(buf, e.type);
            Wire.string(buf, e.name);
            buf.writeByte(e.energyPct);
            buf.writeVarLong(e.minutesAgo);
            Wire.string(buf, e.cost);
        }

        static BayListEntry read(FriendlyByteBuf buf) {
            // Mirrors write field for field, with energy percent read as a signed byte.
            return new BayListEntry(
                    buf.readUUID(), Wire.id(buf), Wire.string(buf), buf.readByte(), buf.readVarLong(), Wire.string(buf));
        }
    }

    /** Everything the bay screen shows. */
    public record BaySnapshot(
            BlockPos bay,
            long bufferFe,
            long bufferCapacityFe,
            List<BaySlotView> slots,
            List<BayListEntry> nearby,
            List<BayListEntry> lost,
            int liveCount,
            int liveCap,
            Feedback feedback)
            implements CustomPacketPayload {

        public static final Type<BaySnapshot> TYPE = Wire.type("bay_snapshot", BaySnapshot.class);
        public static final StreamCodec<FriendlyByteBuf, BaySnapshot> STREAM_CODEC =
                StreamCodec.of((buf, p) -> encode(buf, p), buf -> decode(buf));

        public BaySnapshot {
            // All three lists are copied immutably, so the decoded snapshot cannot be changed
            // through them.
            slots = List.copyOf(slots);
            nearby = List.copyOf(nearby);
            lost = List.copyOf(lost);
        }

        @Override
        public Type<BaySnapshot> type() {
            return TYPE;
        }

        private static BaySnapshot decode(FriendlyByteBuf buf) {
            // The order is position, buffer level and capacity, slots, nearby, lost, live count
            // and cap, then feedback. Nearby and lost share BayListEntry's layout, so swapping
            // them on one side would not fail; the two lists would arrive exchanged.
            return new BaySnapshot(
                    buf.readBlockPos(),
                    buf.readVarLong(),
                    buf.readVarLong(),
                    Wire.list(buf, BaySlotView::read),
                    Wire.list(buf, BayListEntry::read),
                    Wire.list(buf, BayListEntry::read),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    Feedback.read(buf));
        }

        private static void encode(FriendlyByteBuf buf, BaySnapshot s) {
            // Must stay in step with decode above, field for field.
            buf.writeBlockPos(s.bay);
            buf.writeVarLong(s.bufferFe);
            buf.writeVarLong(s.bufferCapacityFe);
            Wire.list(buf, s.slots, BaySlotView::write);
            Wire.list(buf, s.nearby, BayListEntry::write);
            Wire.list(buf, s.lost, BayListEntry::write);
            buf.writeVarInt(s.liveCount);
            buf.writeVarInt(s.liveCap);
            Feedback.write(buf, s.feedback);
        }
    }

    // ---------- presentation ----------

    /** One chatter line, sent as a key with the speaker's trait. */
    public record Chatter(int entityId, String key, int trait) implements CustomPacketPayload {

        public static final Type<Chatter> TYPE = Wire.type("chatter", Chatter.class);
        public static final StreamCodec<FriendlyByteBuf, Chatter> STREAM_CODEC =
                StreamCodec.of((buf, p) -> encode(buf, p), buf -> decode(buf));

        private static Chatter decode(FriendlyByteBuf buf) {
            // The entity id is a plain VarInt with no offset, unlike HudEntry's; trait comes back
            // as a signed byte.
            return new Chatter(buf.readVarInt(), Wire.string(buf), buf.readByte());
        }

        private static void encode(FriendlyByteBuf buf, Chatter p) {
            buf.writeVarInt(p.entityId);
            Wire.string(buf, p.key);
            buf.writeByte(p.trait);
        }

        @Override
        public Type<Chatter> type() {
            return TYPE;
        }
    }

    /**
     * One marked block; kind is ORE or HOSTILE and travels as one byte.
     */
    public record Mark(BlockPos pos, int kind) {
        public static final int ORE = 0;
        public static final int HOSTILE = 1;

        static void write(FriendlyByteBuf buf, Mark m) {
            buf.writeBlockPos(m.pos);
            buf.writeByte(m.kind);
        }

        static Mark read(FriendlyByteBuf buf) {
            return new Mark(buf.readBlockPos(), buf.readByte());
        }
    }

    /**
     * Scout marks plus how long they stay shown (ticks); the list is capped
     * at {@link #MAX_MARKS}.
     */
    public record ScoutMarks(List<Mark> marks, int ttlTicks) implements CustomPacketPayload {

        /**
         * Cap applied by the compact constructor below.
         */
        public static final int MAX_MARKS = 32;

        public static final Type<ScoutMarks> TYPE = Wire.type("scout_marks", ScoutMarks.class);
        public static final StreamCodec<FriendlyByteBuf, ScoutMarks> STREAM_CODEC =
                StreamCodec.of((buf, p) -> encode(buf, p), buf -> decode(buf));

        public ScoutMarks {
            // Keeps only the first 32 entries, e.g. 40 marks become marks 0 to 31. Decode reads
            // the whole list from the buffer and then this constructor trims it.
            marks = List.copyOf(marks.size() > MAX_MARKS ? marks.subList(0, MAX_MARKS) : marks);
        }

        private static ScoutMarks decode(FriendlyByteBuf buf) {
            return new ScoutMarks(Wire.list(buf, Mark::read), buf.readVarInt());
        }

        private static void encode(FriendlyByteBuf buf, ScoutMarks p) {
            Wire.list(buf, p.marks, Mark::write);
            // The display time follows the list, as a VarInt.
            buf.writeVarInt(p.ttlTicks);
        }

        @Override
        public Type<ScoutMarks> type() {
            return TYPE;
        }
    }

    // ---------- look catalogue ----------

    /** The look catalogue, capped at 64 entries. */
    public record LookCatalogue(List<Look> looks) implements CustomPacketPayload {

        public static final Type<LookCatalogue> TYPE = Wire.type("look_catalogue", LookCatalogue.class);
        public static final StreamCodec<FriendlyByteBuf, LookCatalogue> STREAM_CODEC =
                StreamCodec.of((buf, p) -> encode(buf, p), buf -> decode(buf));

        public LookCatalogue {
            // Same trimming pattern with a literal cap, e.g. 70 looks keep the first 64, applied
            // on decode as well.
            looks = List.copyOf(looks.size() > 64 ? looks.subList(0, 64) : looks);
        }

        private static LookCatalogue decode(FriendlyByteBuf buf) {
            // Look.read and Look.write define each entry's layout; this payload only frames them
            // as a list.
            return new LookCatalogue(Wire.list(buf, Look::read));
        }

        private static void encode(FriendlyByteBuf buf, LookCatalogue p) {
            Wire.list(buf, p.looks, Look::write);
        }

        @Override
        public Type<LookCatalogue> type() {
            return TYPE;
        }
    }
}
