package za.co.weldedor.nerocompanion.charge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import za.co.weldedor.nerocompanion.NeroCompanionCommon;
import za.co.weldedor.nerocompanion.chip.ChipEffects;
import za.co.weldedor.nerocompanion.config.NeroCompanionConfig;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.CompanionRecord;
import za.co.weldedor.nerocompanion.entity.HomePos;
import za.co.weldedor.nerocompanion.entity.type.CompanionType;
import za.co.weldedor.nerocompanion.entity.type.CompanionTypes;
import za.co.weldedor.nerocompanion.incubation.Incubators;
import za.co.weldedor.nerocompanion.item.CapsuleItem;
import za.co.weldedor.nerocompanion.network.payload.Payloads;
import za.co.weldedor.nerocompanion.platform.Services;
import za.co.weldedor.nerocompanion.recovery.LedgerEntry;
import za.co.weldedor.nerocompanion.recovery.ReclaimRecords;
import za.co.weldedor.nerocompanion.recovery.Recovery;
import za.co.weldedor.nerocompanion.recovery.RecoveryBook;
import za.co.weldedor.nerocompanion.registry.ModBlockEntities;
import za.co.weldedor.nerocompanion.registry.ModItems;
import za.co.weldedor.nerolandcore.energy.EnergyConversions;
import za.co.weldedor.nerolandcore.machine.AbstractMachineBlockEntity;
import za.co.weldedor.nerolandcore.sideconfig.Channel;
import za.co.weldedor.nerolandcore.sideconfig.SideConfig;
import za.co.weldedor.nerolandcore.sideconfig.SidePreset;

/**
 * The Companion Bay: parked companions charge here from the Bay's energy
 * buffer, and are handed back out as capsules when the Bay is removed.
 *
 * <p>Identity lives ONLY in {@link BaySlots}; {@link SideConfig} gives every
 * face energy input.
 */
public class CompanionBayBlockEntity extends AbstractMachineBlockEntity {

    /**
     * Eight blocks. park compares a squared distance against 64.0, which is this squared, and
     * snapshotFor inflates its search box by 8.0.
     */
    public static final double REACH = 8.0;

    private static final String PARKED_KEY = "Parked";
    private static final String DISPLAY_KEY = "Display";

    /**
     * What the client renders -- type and state, never the stored
     * {@link CompanionRecord}.
     *
     * @param type    the companion's type id, empty when empty
     * @param energyPct 0-100
     * @param state   0 IDLE, 1 CHARGING, 2 FULL
     */
    public record DisplaySlot(String type, int energyPct, int state) {
        static final Codec<DisplaySlot> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("t").forGetter(DisplaySlot::type),
                Codec.INT.fieldOf("e").forGetter(DisplaySlot::energyPct),
                Codec.INT.fieldOf("s").forGetter(DisplaySlot::state)).apply(i, DisplaySlot::new));
        static final DisplaySlot EMPTY = new DisplaySlot("", 0, 0);

        public boolean occupied() {
            return !type.isEmpty();
        }
    }

    private BaySlots slots = new BaySlots();
    /** Held when a save's parked data will not parse; see {@link #loadAdditional}. */
    @org.jetbrains.annotations.Nullable
    private Dynamic<?> unreadableParked;
    private static final java.util.concurrent.atomic.AtomicBoolean UNREADABLE_WARNED =
            new java.util.concurrent.atomic.AtomicBoolean();
    /**
     * Per-slot charge state, using the same 0/1/2 codes as DisplaySlot.state. It is not saved, so
     * it starts at 0 after a load.
     */
    private final int[] states = new int[4];
    private List<DisplaySlot> display = List.of(DisplaySlot.EMPTY, DisplaySlot.EMPTY,
            DisplaySlot.EMPTY, DisplaySlot.EMPTY);
    private int phase;
    /** One reconciliation pass against the recovery ledger, deferred to the first scan. */
    private boolean ledgerChecked;

    public CompanionBayBlockEntity(BlockPos pos, BlockState state) {
        // The second value is a twentieth of the buffer, floored at 1 so a very small converted
        // buffer never yields 0.
        super(ModBlockEntities.COMPANION_BAY.get(), pos, state,
                bufferNe(), Math.max(1, bufferNe() / 20), 1, stack -> null);
        installSideConfig(SideConfig.builder()
                .channel(Channel.ENERGY)
                .defaultPreset(SidePreset.ALL_INPUT)
                .build());
    }

    /** A 200k FE budget, converted with the pack's own ratio. */
    private static int bufferNe() {
        return ChargeMath.bufferNe(200000L, EnergyConversions.neroToForgeRatio());
    }

    public BaySlots slots() {
        return slots;
    }

    public List<DisplaySlot> display() {
        return display;
    }

    /** The buffer in FE terms. */
    public long storedFe() {
        return ChargeMath.feAvailable(energyBuffer().getRaw(),
                EnergyConversions.neroToForgeRatio());
    }

    public long capacityFe() {
        return ChargeMath.feAvailable(energyBuffer().getCapacity(),
                EnergyConversions.neroToForgeRatio());
    }

    /** A record's energy capacity, from the server's current type registry, with its chips applied. */
    public static long capacityOf(MinecraftServer server, CompanionRecord record) {
        // A type missing from the registry falls back to a base of 24000 FE before chips are
        // applied.
        long base = CompanionTypes.get(server, record.type())
                .map(CompanionType::energy)
                .map(CompanionType.Energy::capacity)
                .orElse(24000L);
        return ChipEffects.capacity(base, record.chips());
    }

    /** 0-100, integer. */
    public static int percent(long energy, long capacity) {
        // A capacity of zero or less reads as 0. Otherwise the result is clamped to 0-100, so
        // 12000 of 24000 is 50 and 30000 of 24000 is 100.
        return capacity <= 0L ? 0 : (int) Math.max(0L, Math.min(100L, energy * 100L / capacity));
    }

    protected void serverTick(Level level, BlockPos pos, BlockState state) {
        // Work runs on every fifth call; phase restarts at 0 after each scan.
        if (++phase < 5 || !(level instanceof ServerLevel server)) {
            return;
        }
        phase = 0;
        // ledgerChecked is never saved, so reconciliation runs once per load of this block entity,
        // on its first scan.
        if (!ledgerChecked) {
            ledgerChecked = true;
            reconcile(server);
        }

        // Incubators run on the same scan period, before the companions are read.
        Incubators.tick(server, pos, 5);

        // 1. Demand -> per-companion deltas. The registry may have changed since
        //    parking, so demand is read fresh every scan.
        var ratio = EnergyConversions.neroToForgeRatio();
        long[] deltaFe = new long[4];
        long[] capacity = new long[4];
        for (int i = 0; i < 4; i++) {
            var record = slots.get(i);
            if (record.isPresent()) {
                capacity[i] = capacityOf(server.getServer(), record.get());
                // Clamped at zero, so a companion holding more than its current capacity asks for
                // nothing. This happens when the type registry or its chips have shrunk the
                // capacity since parking.
                deltaFe[i] = Math.max(0L, capacity[i] - record.get().energyFe());
            }
        }

        // 2. Per-scan budget, split by ChargeMath.bayPlan; a ceil-divide per
        //    companion so no small demand floors to zero.
        long scans = 5;
        // The buffer is spread over the five ticks of a scan. For example, 100000 FE stored gives
        // a budget of 20000 FE per tick.
        long scanBudgetFe = ChargeMath.feAvailable(energyBuffer().getRaw(), ratio) / scans;
        long[] perTickFe = new long[4];
        for (int i = 0; i < 4; i++) {
            // Ceiling divide over the five ticks of a scan, so a small shortfall still asks for at
            // least 1 FE per tick. For example, a shortfall of 3 asks (3 + 4) / 5 = 1, and a
            // shortfall of 12 asks 16 / 5 = 3.
            perTickFe[i] = (deltaFe[i] + scans - 1) / scans;
        }
        long[] grants = ChargeMath.bayPlan(scanBudgetFe, perTickFe);

        // 3. Deliver.
        long deliveredFe = 0L;
        boolean changed = false;
        for (int i = 0; i < 4; i++) {
            var record = slots.get(i);
            int newState;
            if (record.isEmpty()) {
                newState = 0;
            } else {
                // The grant is per tick, so it is scaled back up by the scan length, then capped
                // at the shortfall because the ceiling can overshoot. For example, a shortfall of
                // 12 with a grant of 3 gives min(12, 15) = 12.
                long give = Math.min(deltaFe[i], grants[i] * scans);
                if (give > 0L) {
                    slots.set(i, BaySlots.withEnergy(record.get(), record.get().energyFe() + give));
                    deliveredFe += give;
                    changed = true;
                }
                // record still holds the value from before the set above, so adding give yields
                // the energy now stored.
                long after = record.get().energyFe() + give;
                // FULL wins even when nothing was given this scan. A companion that is short but
                // got no grant shows IDLE, not CHARGING.
                newState = after >= capacity[i] ? 2
                        : give > 0L ? 1 : 0;
            }
            if (states[i] != newState) {
                states[i] = newState;
                changed = true;
            }
        }

        // 4. Charge the buffer for what was delivered, in NE.
        if (deliveredFe > 0L) {
            // The cost is capped at what the buffer holds, so the raw value never goes below zero
            // and the int cast cannot wrap.
            long neCost = Math.min(energyBuffer().getRaw(), ChargeMath.neCost(deliveredFe, ratio));
            energyBuffer().setRaw((int) (energyBuffer().getRaw() - neCost));
        }

        if (changed) {
            setChanged();
            // At most one sync per 40 ticks, and only when something changed.
            if (server.getGameTime() % 40L < scans) {
                syncToClients();
            }
        }
    }

    /** The owner's park of a companion standing near the Bay. */
    public Payloads.Feedback park(ServerPlayer player, CompanionEntity companion) {
        if (!companion.isOwnedBy(player) || companion.isInert()) {
            return Payloads.Feedback.deny("gui.nerocompanion.reason.not_owner");
        }
        // Distance is measured to the block's centre; 64.0 is REACH squared.
        if (companion.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5,
                worldPosition.getZ() + 0.5) > 64.0) {
            return Payloads.Feedback.deny("gui.nerocompanion.reason.bay_far");
        }
        if (unreadableParked != null) {
            // A companion parked here would not be saved over the unreadable data.
            return Payloads.Feedback.deny("gui.nerocompanion.reason.bay_unreadable");
        }
        // Refuse before the companion is removed from the world.
        if (slots.isFull()) {
            return Payloads.Feedback.deny("gui.nerocompanion.reason.bay_full");
        }
        // The name is read while the entity still exists, since removeForParking takes it out of
        // the world.
        String name = displayName(companion.toRecord());
        CompanionRecord record = companion.removeForParking(
                za.co.weldedor.nerocompanion.entity.HomePos.of(level, worldPosition));
        if (record == null) {
            // The companion could not be removed; nothing was parked.
            return Payloads.Feedback.deny("gui.nerocompanion.reason.stale_record");
        }
        // By this point the companion is already out of the world, so a refused slot hands the
        // record out as a capsule rather than dropping it.
        if (slots.park(record) < 0) {
            handOut(record);
            return Payloads.Feedback.deny("gui.nerocompanion.reason.bay_full");
        }
        setChanged();
        syncToClients();
        // An empty buffer still parks; the reply only says so.
        return storedFe() > 0L
                ? Payloads.Feedback.ok("gui.nerocompanion.bay.parked.ok", name)
                : Payloads.Feedback.ok("gui.nerocompanion.bay.parked.no_power", name);
    }

    // --- The same park, fed from a COMPANION side instead of the Bay's own -----

    /** May a companion side begin a park here? Only a readable, unfull Bay does. */
    public boolean acceptsFromLink() {
        return unreadableParked == null && !slots.isFull();
    }

    /**
     * Take a linked companion into a slot, without the range check. Returns a
     * reason key on refusal, null on success; a record the slots refuse is
     * handed back out through {@link #handOut}.
     */
    @org.jetbrains.annotations.Nullable
    public String parkFromLink(CompanionEntity companion) {
        // No owner or range check is made on this path, only liveness.
        if (companion.isInert()) {
            return "gui.nerocompanion.reason.not_live";
        }
        if (!acceptsFromLink()) {
            return "gui.nerocompanion.reason.bay_full";
        }
        CompanionRecord record = companion.removeForParking(
                za.co.weldedor.nerocompanion.entity.HomePos.of(level, worldPosition));
        if (record == null) {
            return "gui.nerocompanion.reason.stale_record";
        }
        if (slots.park(record) < 0) {
            handOut(record);
            return "gui.nerocompanion.reason.bay_full";
        }
        setChanged();
        syncToClients();
        return null;
    }

    /** Park a record already removed from the world; false when refused. */
    public boolean parkRecordFromLink(CompanionRecord record) {
        // On false the record was not stored here and nothing is handed out.
        if (!acceptsFromLink() || slots.park(record) < 0) {
            return false;
        }
        setChanged();
        syncToClients();
        return true;
    }

    /**
     * Unpark: only a player {@link BaySlots#mayUnpark} allows may take a
     * companion out, and the deploy itself goes through
     * CompanionDeployer.tryDeploy.
     */
    public Payloads.Feedback unpark(ServerPlayer player, UUID companionId) {
        int index = slots.indexOf(companionId);
        if (index < 0) {
            return Payloads.Feedback.deny("gui.nerocompanion.reason.slot_empty");
        }
        CompanionRecord record = slots.get(index).orElseThrow();
        // The permission check runs before the level check, so a player who may not unpark is told
        // bay_foreign even on a non-server level.
        if (!BaySlots.mayUnpark(record, player.getUUID())) {
            return Payloads.Feedback.deny("gui.nerocompanion.reason.bay_foreign");
        }
        if (!(level instanceof ServerLevel server)) {
            return Payloads.Feedback.deny("gui.nerocompanion.reason.not_live");
        }

        // Out onto the block in front, or the block above the Bay if the front
        // one has collision.
        Direction front = getBlockState().getValue(CompanionBayBlock.FACING);
        BlockPos frontPos = worldPosition.relative(front);
        // Falls back to the block above the Bay without checking whether that block is clear.
        BlockPos spawnAt = server.getBlockState(frontPos).getCollisionShape(server, frontPos).isEmpty()
                ? frontPos
                : worldPosition.above();
        HomePos here = HomePos.of(server, worldPosition);

        // Ask the ledger first whether this parked copy is still the companion.
        var stale = Recovery.check(server.getServer(), new Recovery.Source.Parked(here), companionId);
        // A stale copy is cleared without deploying. It becomes an unbound capsule only when the
        // companion is tombstoned and has no ledger row; otherwise it is just removed.
        if (stale != null) {
            // Clear the stale row; a tombstoned companion with no ledger row
            // left is dropped as an unbound capsule.
            slots.unpark(companionId);
            if (Recovery.book(server.getServer()).isTombstoned(companionId)
                    && Recovery.book(server.getServer()).get(companionId).isEmpty()) {
                dropUnbound(record);
            }
            setChanged();
            syncToClients();
            return Payloads.Feedback.deny("gui.nerocompanion.reason.stale_record");
        }

        // Spawn through the shared deploy helper.
        var deployed = za.co.weldedor.nerocompanion.item.CompanionDeployer.tryDeploy(
                server, player, spawnAt, record, false,
                new Recovery.Source.Parked(here));
        if (!deployed.ok()) {
            return deployed.arg().isEmpty()
                    ? Payloads.Feedback.deny(deployed.reasonKey())
                    : Payloads.Feedback.deny(deployed.reasonKey(), deployed.arg());
        }

        // The slot is cleared only after a successful deploy. A refused deploy returns above with
        // the companion still parked.
        slots.unpark(companionId);
        setChanged();
        syncToClients();
        return Payloads.Feedback.ok("gui.nerocompanion.bay.unparked.ok", displayName(record),
                "@mode.nerocompanion." + record.mode().id());
    }

    // --- Breaking a full Bay must never delete a companion -----------------

    /**
     * Hand every parked companion out as a capsule, before the block entity is
     * destroyed. Called from {@link #preRemoveSideEffects}.
     */
    public void handOutAll() {
        if (!(level instanceof ServerLevel)) {
            return;
        }
        if (unreadableParked != null) {
            // This data is lost with the block; say so in the log.
            NeroCompanionCommon.LOGGER.warn("[NeroCompanion] a Companion Bay with unreadable parked data was removed; its saved data could not be turned into Capsules");
        }
        // The slots are emptied before any capsule is made, so the records are no longer in slots
        // whatever each hand-out does.
        List<CompanionRecord> records = slots.drain();
        for (CompanionRecord record : records) {
            try {
                handOut(record);
            } catch (RuntimeException failure) {
                // One record that fails must not strand the rest. Log the class
                // only; the message may carry player content.
                NeroCompanionCommon.LOGGER.warn("[NeroCompanion] a parked companion could not be handed out ({})",
                        failure.getClass().getName());
            }
        }
        if (!records.isEmpty()) {
            setChanged();
        }
    }

    private void handOut(CompanionRecord record) {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        // The ledger decides first what this hand-out may become.
        var handedOut = Recovery.handOut(server.getServer(), record, HomePos.of(server, worldPosition));
        // An UNBIND verdict drops an erased, unbound capsule instead of a bound one.
        if (handedOut.action() == RecoveryBook.HandOut.UNBIND) {
            dropUnbound(record);
            return;
        }
        // On REFUSE nothing is dropped, and the record is not put back into a slot.
        if (handedOut.action() == RecoveryBook.HandOut.REFUSE) {
            // Neither a capsule nor an unbound drop is safe: hand out nothing.
            warnStale();
            return;
        }
        // The ledger's ticket goes into the capsule. dropUnbound stores 0L instead.
        long ticket = handedOut.ticket();
        ItemStack capsule = new ItemStack(ModItems.CAPSULE.get());
        CapsuleItem.store(server.getServer(), capsule, record,
                percent(record.energyFe(),
                        capacityOf(server.getServer(),
                                record)),
                ticket);
        // Bound capsules drop at the Bay's centre; unbound ones drop a block higher.
        Containers.dropItemStack(server, worldPosition.getX() + 0.5,
                worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5, capsule);
    }

    /**
     * Audits the parked records against the recovery ledger: a record with no
     * row is adopted here, or dropped unbound when tombstoned; a record whose
     * row places it elsewhere is adopted if that Bay no longer holds it, and
     * cleared as stale otherwise.
     */
    private void reconcile(ServerLevel server) {
        var mc = server.getServer();
        var book = Recovery.book(mc);
        HomePos here = HomePos.of(server, worldPosition);
        boolean changed = false;
        for (int i = 0; i < 4; i++) {
            var slot = slots.get(i);
            if (slot.isEmpty()) {
                continue;
            }
            CompanionRecord record = slot.get();
            var entry = book.get(record.companionId());
            if (entry.isEmpty()) {
                if (book.isTombstoned(record.companionId())) {
                    slots.unpark(record.companionId());
                    dropUnbound(record);
                } else {
                    Recovery.adoptParked(mc, record, here);
                }
                changed = true;
            } else if (book.checkParked(record.companionId(), here) != null) {
                LedgerEntry known = entry.get();
                // Moved here: the ledger's Bay for the same owner no longer holds it.
                boolean movedHere = known.is(LedgerEntry.State.PARKED) && known.bay().isPresent()
                        && known.owner().equals(record.ownerId())
                        && Recovery.bays(mc).probe(known.bay().get(), record.companionId())
                                == RecoveryBook.BayState.MISSING;
                if (movedHere) {
                    Recovery.adoptParked(mc, record, here);
                } else {
                    slots.unpark(record.companionId());
                    warnStale();
                }
                changed = true;
            }
        }
        if (changed) {
            setChanged();
            syncToClients();
        }
    }

    /**
     * Drop every companion of the given owner out of this Bay as an unbound
     * capsule. Returns how many came out; a second call finds none.
     */
    public int unbindOwner(java.util.UUID owner) {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            var slot = slots.get(i);
            if (slot.isPresent() && slot.get().ownerId().equals(owner)) {
                // The record is read again after unpark from the Optional taken before it, so it
                // is still available to drop.
                slots.unpark(slot.get().companionId());
                dropUnbound(slot.get());
                count++;
            }
        }
        if (count > 0) {
            setChanged();
            syncToClients();
        }
        return count;
    }

    private void dropUnbound(CompanionRecord record) {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        // The erased record, with ticket 0L, yields a capsule tied to no ledger row.
        CompanionRecord erased = ReclaimRecords.erased(record);
        ItemStack capsule = new ItemStack(ModItems.CAPSULE.get());
        CapsuleItem.store(server.getServer(), capsule, erased,
                percent(erased.energyFe(),
                        capacityOf(server.getServer(),
                                erased)),
                0L);
        // Dropped a block above the Bay.
        Containers.dropItemStack(server, worldPosition.getX() + 0.5,
                worldPosition.getY() + 1.0, worldPosition.getZ() + 0.5, capsule);
    }

    /**
     * Static, so the warning is logged once per running game, not once per Bay.
     */
    private static final java.util.concurrent.atomic.AtomicBoolean STALE_WARNED =
            new java.util.concurrent.atomic.AtomicBoolean();

    private static void warnStale() {
        if (STALE_WARNED.compareAndSet(false, true)) {
            NeroCompanionCommon.LOGGER.warn("[NeroCompanion] a Companion Bay held an out-of-date copy of a companion that is elsewhere now; the copy was cleared");
        }
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Hand-out runs first, while the slots still hold their records and the level is still
        // reachable.
        handOutAll();
        // Let the incubators know this Bay is gone.
        if (level instanceof ServerLevel server) {
            Incubators.incubatorRemoved(server, pos);
        }
        super.preRemoveSideEffects(pos, state);
    }

    private static String displayName(CompanionRecord record) {
        // A nameless companion falls back to a key built from its type id, e.g. type
        // nerocompanion:x gives "@entity.nerocompanion.x".
        return record.name().orElse("@entity." + record.type().getNamespace()
                + "." + record.type().getPath());
    }

    // --- Snapshot ----------------------------------------------------------

    /** The menu's payload: this Bay's slots, the viewer's companions nearby,
     *  their lost companions, and their live count against the limit. */
    public Payloads.BaySnapshot snapshotFor(ServerPlayer viewer, Payloads.Feedback feedback) {
        MinecraftServer server = viewer.level().getServer();
        List<Payloads.BaySlotView> views = new java.util.ArrayList<>();
        for (int i = 0; i < 4; i++) {
            var slot = slots.get(i);
            if (slot.isEmpty()) {
                views.add(Payloads.BaySlotView.empty());
            } else if (slot.get().ownerId().equals(viewer.getUUID())) {
                CompanionRecord record = slot.get();
                views.add(new Payloads.BaySlotView(1,
                        record.companionId(), java.util.Optional.of(record.type()),
                        record.name().orElse(""),
                        percent(record.energyFe(), capacityOf(server, record)), states[i]));
            } else {
                // Someone else's companion: its type only.
                views.add(new Payloads.BaySlotView(2,
                        Payloads.BaySlotView.NONE, java.util.Optional.of(slot.get().type()), "", 0, 0));
            }
        }

        // The viewer's own live companions around the Bay.
        List<Payloads.BayListEntry> nearby = new java.util.ArrayList<>();
        if (level != null) {
            net.minecraft.world.phys.AABB box =
                    new net.minecraft.world.phys.AABB(worldPosition).inflate(8.0);
            for (CompanionEntity companion : level.getEntitiesOfClass(CompanionEntity.class, box,
                    c -> c.isAlive() && !c.isInert() && c.isOwnedBy(viewer))) {
                // A companion without an id cannot be listed for parking, so it is skipped.
                if (companion.companionId() == null) {
                    continue;
                }
                nearby.add(new Payloads.BayListEntry(companion.companionId(),
                        java.util.Optional.of(companion.typeId()),
                        companion.companionName().orElse(""), companion.energy().percent(),
                        0L,
                        ""));
            }
        }
        List<Payloads.BayListEntry> lost = Recovery.lostRows(viewer);
        int live = Recovery.book(server).liveFor(viewer.getUUID(), Payloads.BaySlotView.NONE);
        return new Payloads.BaySnapshot(worldPosition, storedFe(), capacityFe(), views,
                nearby, lost, live,
                NeroCompanionConfig.limits().maxCompanionsPerPlayer(), feedback);
    }

    /** Sends the snapshot to the viewer and refreshes their HUD. */
    public void sendSnapshot(ServerPlayer viewer, Payloads.Feedback feedback) {
        Services.NETWORK.sendToPlayer(viewer, snapshotFor(viewer, feedback));
        za.co.weldedor.nerocompanion.hud.HudBoard.forServer(viewer.level().getServer()).send(viewer);
    }

    // --- Rendering data ----------------------------------------------------

    private List<DisplaySlot> buildDisplay() {
        List<DisplaySlot> out = new java.util.ArrayList<>(4);
        for (int i = 0; i < 4; i++) {
            var slot = slots.get(i);
            if (slot.isEmpty()) {
                out.add(DisplaySlot.EMPTY);
            } else {
                // Energy is not sent here; only the type and state.
                out.add(new DisplaySlot(slot.get().type().toString(), 0, states[i]));
            }
        }
        return out;
    }

    private void syncToClients() {
        if (level != null && !level.isClientSide()) {
            BlockState state = getBlockState();
            // Flag 3 both notifies neighbours and sends the update to clients, which pulls
            // getUpdateTag.
            level.sendBlockUpdated(worldPosition, state, state, 3);
        }
    }

    /** Always a tag, never null: the display slots only. */
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // If encoding fails, the tag goes out without a Display key, and loadAdditional then
        // leaves the client's display as it was.
        DisplaySlot.CODEC.listOf().encodeStart(NbtOps.INSTANCE, buildDisplay())
                .result().ifPresent(list -> tag.put(DISPLAY_KEY, list));
        return tag;
    }

    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    // --- Persistence -------------------------------------------------------

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Unreadable parked data is written back exactly as it was read, so a
        // save never erases it.
        if (unreadableParked != null) {
            // PASSTHROUGH writes the raw data back untouched, so a load-then-save round trip keeps
            // it.
            output.store(PARKED_KEY, Codec.PASSTHROUGH, unreadableParked);
        } else {
            output.store(PARKED_KEY, BaySlots.CODEC, slots);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Read raw first, then decode, so data that will not decode can be kept
        // unchanged.
        input.read(PARKED_KEY, Codec.PASSTHROUGH).ifPresent(raw -> {
            // A failed parse leaves slots empty and keeps the raw data. While it is held, park and
            // acceptsFromLink refuse new companions.
            var readable = BaySlots.CODEC.parse(raw);
            if (readable.result().isPresent()) {
                slots = readable.result().orElseThrow();
                unreadableParked = null;
            } else {
                // Empty slots in memory; the raw data is kept and saved back
                // unchanged.
                slots = new BaySlots();
                unreadableParked = raw;
                warnUnreadable();
            }
        });
        input.read(DISPLAY_KEY, DisplaySlot.CODEC.listOf()).ifPresent(list -> {
            List<DisplaySlot> padded = new java.util.ArrayList<>(list);
            // The display is padded and truncated to exactly four entries. For example, two
            // decoded entries get two EMPTY appended, and six keep only the first four.
            while (padded.size() < 4) {
                padded.add(DisplaySlot.EMPTY);
            }
            // The result is immutable, matching the List.of default.
            display = List.copyOf(padded.subList(0, 4));
        });
    }

    private static void warnUnreadable() {
        if (UNREADABLE_WARNED.compareAndSet(false, true)) {
            NeroCompanionCommon.LOGGER.warn("[NeroCompanion] a Companion Bay's parked data could not be read; it is kept unchanged and that Bay refuses new companions");
        }
    }

    /** True when this Bay holds parked data it could not read. */
    public boolean hasUnreadableData() {
        return unreadableParked != null;
    }

    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("nerocompanion", path);
    }
}
