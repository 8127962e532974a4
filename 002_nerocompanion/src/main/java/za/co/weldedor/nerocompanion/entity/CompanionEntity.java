package za.co.weldedor.nerocompanion.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.ClientBridge;
import za.co.weldedor.nerocompanion.NeroCompanionCommon;
import za.co.weldedor.nerocompanion.ai.ModeController;
import za.co.weldedor.nerocompanion.alert.AlertText;
import za.co.weldedor.nerocompanion.alert.CompanionAlerts;
import za.co.weldedor.nerocompanion.bond.BondNameplate;
import za.co.weldedor.nerocompanion.budget.BudgetProbe;
import za.co.weldedor.nerocompanion.chip.ChipEffects;
import za.co.weldedor.nerocompanion.chip.ChipItem;
import za.co.weldedor.nerocompanion.chip.ChipKind;
import za.co.weldedor.nerocompanion.chip.ChipKinds;
import za.co.weldedor.nerocompanion.chip.ChipRules;
import za.co.weldedor.nerocompanion.chip.ChipSlots;
import za.co.weldedor.nerocompanion.chip.ChipValidation;
import za.co.weldedor.nerocompanion.chip.SuitTender;
import za.co.weldedor.nerocompanion.compat.nerospace.NerospaceCompat;
import za.co.weldedor.nerocompanion.compat.nerospace.OffWorld;
import za.co.weldedor.nerocompanion.compat.nerospace.OffWorldRules;
import za.co.weldedor.nerocompanion.config.NeroCompanionConfig;
import za.co.weldedor.nerocompanion.energy.CompanionEnergy;
import za.co.weldedor.nerocompanion.entity.type.CompanionType;
import za.co.weldedor.nerocompanion.entity.type.CompanionTypes;
import za.co.weldedor.nerocompanion.hud.HudBoard;
import za.co.weldedor.nerocompanion.item.CapsuleItem;
import za.co.weldedor.nerocompanion.item.RemoteItem;
import za.co.weldedor.nerocompanion.job.CompanionJob;
import za.co.weldedor.nerocompanion.job.JobCodecs;
import za.co.weldedor.nerocompanion.job.JobData;
import za.co.weldedor.nerocompanion.network.ServerActions;
import za.co.weldedor.nerocompanion.network.payload.Payloads;
import za.co.weldedor.nerocompanion.personality.PersonalityHooks;
import za.co.weldedor.nerocompanion.platform.Services;
import za.co.weldedor.nerocompanion.privacy.CompanionPrivacy;
import za.co.weldedor.nerocompanion.progression.CompanionProgress;
import za.co.weldedor.nerocompanion.recovery.ReclaimRecords;
import za.co.weldedor.nerocompanion.recovery.Recovery;
import za.co.weldedor.nerocompanion.recovery.RecoveryBook;
import za.co.weldedor.nerocompanion.registry.ModDataComponents;
import za.co.weldedor.nerocompanion.registry.ModItems;
import za.co.weldedor.nerocompanion.registry.ModSounds;
import za.co.weldedor.nerocompanion.salvage.Salvage;
import za.co.weldedor.nerocompanion.scheduler.CompanionIndex;
import za.co.weldedor.nerocompanion.scheduler.CompanionLimits;
import za.co.weldedor.nerocompanion.scheduler.CompanionScheduler;
import za.co.weldedor.nerocompanion.scheduler.RegionKey;
import za.co.weldedor.nerocompanion.scheduler.Throttle;
import za.co.weldedor.nerolandcore.energy.EnergyConversions;
import za.co.weldedor.nerolandcore.energy.ItemEnergyLookup;
import za.co.weldedor.nerolandcore.energy.NeroEnergyStorage;

/**
 * Base class for companion mobs: owner binding, mode, energy, chips, cargo, persistence, and the
 * scheduled server evaluation.
 *
 * <p>{@link #toRecord()} and {@link #applyRecord(CompanionRecord)} are the save/apply pair for the
 * companion's {@link CompanionRecord}.
 */
public abstract class CompanionEntity extends PathfinderMob {
    /**
     * Key under which the whole companion record is saved. A record that cannot be read is saved
     * back under the same key unchanged.
     */
    public static final String RECORD_KEY = "nerocompanion";

    // ---- synced flag bits ----
    /** Perched on the owner's shoulder. */
    public static final byte FLAG_PERCHED = 1;
    /** Asleep. */
    public static final byte FLAG_SLEEPING = 2;
    /** Working on a job. */
    public static final byte FLAG_WORKING = 4;
    /** Custom name hidden by the owner's privacy setting. */
    public static final byte FLAG_NAME_HIDDEN = 8;
    /** Napping on a charger. */
    public static final byte FLAG_NAPPING = 16;

    /** Impulse events ride the vanilla entity-event byte. */
    private static final byte IMPULSE_EVENT = 90;

    /** Number of impulse kinds, on consecutive event bytes from {@link #IMPULSE_EVENT}. */
    private static final int IMPULSES = 5;

    /** Number of idle traits. */
    public static final int TRAITS = 6;
    /** Ticks before a companion may perch again after leaving the shoulder. */
    private static final int PERCH_COOLDOWN = 200;

    // ---- synced data ----
    private static final EntityDataAccessor<Byte> DATA_MODE =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BYTE);
    /**
     * Holds energy.percent() as a byte, so the synced gauge only ever carries a whole percentage.
     */
    private static final EntityDataAccessor<Byte> DATA_ENERGY_PCT =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<String> DATA_SKIN =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DATA_HAT =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Byte> DATA_BOND_LEVEL =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte> DATA_TRAIT =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte> DATA_FLAGS =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BYTE);
    /** Owner entity id while perched, so clients can pin the companion to the owner's shoulder. */
    private static final EntityDataAccessor<Integer> DATA_OWNER_ENTITY_ID =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    // ---- identity & data ----
    private @Nullable UUID companionId;
    private @Nullable UUID ownerId;
    private @Nullable Identifier typeId;
    private CompanionMode mode = CompanionMode.FOLLOW;
    /**
     * These starting figures hold only until resolveType sets the capacity from the type and its
     * active chips. Stored energy comes from the record in applyRecord.
     */
    private final CompanionEnergy energy = new CompanionEnergy(1_000_000_000_000L, 0L);
    private List<ChipStack> chips = List.of();
    /** The sanitized fitted set the controllers actually read; recomputed whenever the
     *  type is re-resolved. */
    private List<ChipStack> activeChips = List.of();
    /**
     * Raw points. The synced bond level is derived from them through Bond.level whenever they are
     * set or synced.
     */
    private int bondPoints;
    private Optional<String> name = Optional.empty();
    private Optional<Identifier> skin = Optional.empty();
    private Optional<Identifier> hat = Optional.empty();
    private long personalitySeed;
    private Optional<HomePos> home = Optional.empty();
    private CompoundTag jobData = new CompoundTag();

    /** The decoded job behind {@link #jobData}; a corrupt blob leaves this {@link CompanionJob#none()}
     *  with {@link #keepRawJob} set so the raw blob survives on the next save. */
    private CompanionJob job = CompanionJob.none();
    /** Preserve the stashed job blob verbatim on save (the job could not be read at load). */
    private boolean keepRawJob;

    private Optional<HomePos> boundContainer = Optional.empty();
    /** The cargo decoded from the saved data; it holds the content until {@link #cargo()}
     *  first builds the container. */
    private List<ItemStack> storedCargo = List.of();

    // ---- runtime ----
    @Nullable
    private SimpleContainer cargo;
    private @Nullable CompanionType type;
    /** The type-definition generation the current {@link #type} was resolved against. */
    private int typeGeneration = -1;
    /** Load-time health waits for the type's MAX_HEALTH to be known. */
    private float pendingHealth = -1f;

    /**
     * Paired with pendingHealth: true only between applyRecord and the next resolveType.
     */
    private boolean healthPending;
    private @Nullable ModeController modeController;
    /**
     * Placeholder until the first evaluation computes a real throttle. needsEvaluation starts
     * true, so that happens on the first server tick.
     */
    private Throttle throttle = new Throttle(Throttle.State.FULL, Throttle.Reason.NEAR_OWNER);
    private @Nullable ServerPlayer ownerCache;
    /** Where a STAYING companion stands. */
    private @Nullable Vec3 stayAnchor;

    private int perchCooldown;
    /**
     * True from construction, so a new or loaded companion evaluates on its first server tick
     * instead of waiting for its scheduled slot.
     */
    private boolean needsEvaluation = true;
    private boolean chargeNoted;
    private final EnumSet<CompanionProgress.Work> workNoted = EnumSet.noneOf(CompanionProgress.Work.class);
    /**
     * 1.0 leaves the flying speed unscaled until an off-world gravity reading changes it.
     */
    private double flightFactor = 1.0;
    /** Charging is reported until this game tick. */
    private long chargingUntil = Long.MIN_VALUE;
    private long chargingFePerTick;
    private @Nullable ChipSlots chipSlots;
    /** Last game tick the energy drain ran. */
    private long lastDrainTick = -20L;
    private long lastTenderTick = -20L;
    private boolean aiSkipped;
    private @Nullable CompoundTag brokenRecord;
    /** Set when an action changes the companion's state; the next evaluation passes it to the
     *  recovery ledger as a forced touch. */
    private boolean ledgerDirty;
    private boolean leavingQuietly;
    /** Gallery showcase instance; see GalleryDisplays. */
    private boolean galleryDisplay;
    /** The frozen pose a gallery display shows. */
    private @Nullable GalleryPose galleryPose;
    /** Save key marking a gallery display. */
    private static final String GALLERY_KEY = "nerocompanion_gallery";

    /**
     * Static, so each of these warnings is logged at most once per server process, however many
     * companions fail.
     */
    private static final AtomicBoolean BROKEN_WARNED = new AtomicBoolean();
    private static final AtomicBoolean JOB_WARNED = new AtomicBoolean();

    protected CompanionEntity(EntityType<? extends CompanionEntity> type, Level level) {
        super(type, level);
    }

    /** The chassis's movement style (fixed per mob class). */
    public abstract Locomotion locomotion();

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // These defaults stand until the first evaluation syncs real values. An owner entity id of
        // -1 means "none", and clientPerchTick skips any negative id.
        builder.define(DATA_MODE, (byte) CompanionMode.FOLLOW.ordinal());
        builder.define(DATA_ENERGY_PCT, (byte) 0);
        builder.define(DATA_SKIN, "");
        builder.define(DATA_HAT, "");
        builder.define(DATA_BOND_LEVEL, (byte) 0);
        builder.define(DATA_TRAIT, (byte) 0);
        builder.define(DATA_FLAGS, (byte) 0);
        builder.define(DATA_OWNER_ENTITY_ID, -1);
    }

    @Override
    protected void registerGoals() {
        // Goals are set per mode by the ModeController; the base class registers none.
    }

    // ---- identity ----

    public @Nullable UUID companionId() {
        return companionId;
    }

    public @Nullable UUID ownerId() {
        return ownerId;
    }

    public boolean isOwnedBy(Player player) {
        // A fake player carrying the owner's UUID still does not count as the owner.
        return ownerId != null && ownerId.equals(player.getUUID())
                && !Services.ENTITIES.isFakePlayer(player);
    }

    /** Looks up the online owner; {@code null} if offline, a fake player, or unresolvable. */
    public @Nullable ServerPlayer resolveOwner() {
        // Always null on the client, and null while the owner is offline.
        if (ownerId != null && level() instanceof ServerLevel sl) {
            ServerPlayer player = sl.getServer().getPlayerList().getPlayer(ownerId);
            if (player != null && Services.ENTITIES.isFakePlayer(player)) {
                return null;
            }
            return player;
        }
        return null;
    }

    /** The last resolved online owner; does not resolve a new one. */
    public @Nullable ServerPlayer owner() {
        ServerPlayer cached = ownerCache;
        // A cached player that has since been removed (logout, death, dimension change) counts as
        // absent until the next evaluation resolves the owner again.
        return cached != null && !cached.isRemoved() ? cached : null;
    }

    public boolean ownerHere() {
        ServerPlayer owner = owner();
        // Compares level identity, so an owner in another dimension is not "here".
        return owner != null && owner.level() == level();
    }

    public Identifier typeId() {
        // Cached on first use from the entity type's registry key when no record supplied a type
        // id.
        if (typeId == null) {
            typeId = BuiltInRegistries.ENTITY_TYPE.getKey(getType());
        }
        return typeId;
    }

    // ---- record round-trip ----

    /** The full record of this companion, assigning an id if it has none yet. */
    public CompanionRecord toRecord() {
        // Side effect: a companion without an id gets one here and keeps it. Repeated calls return
        // records with the same id.
        UUID id = companionId != null ? companionId : UUID.randomUUID();
        companionId = id;
        // The live job, bound container and cargo fold back into the data blob here.
        jobData = encodeJobData();
        // jobData was reassigned just above, so the record carries the freshly encoded blob.
        return new CompanionRecord(
                2, id,
                ownerId != null ? ownerId : CompanionRecord.NO_OWNER,
                typeId(), mode, energy.stored(), chips, bondPoints,
                name, skin, hat, personalitySeed, home, jobData, recordHealth());
    }

    /** Health rides the record only while partial: a dead or full companion records -1, which
     *  restores to full health. */
    private float recordHealth() {
        float health = getHealth();
        // With max health 20: health 20 records -1, 7.5 records 7.5, and 0 records -1. resolveType
        // turns -1 back into full health.
        return health <= 0f || health >= getMaxHealth() ? -1f : health;
    }

    /** Registry-aware NBT ops, so job and item codecs can resolve registry entries. */
    private DynamicOps<Tag> jobOps() {
        return registryAccess().createSerializationContext(NbtOps.INSTANCE);
    }

    /** The blob to persist: keep an unparsed job blob verbatim, else encode the live job, plus the
     *  bound container and buffered cargo, all through the registry-aware ops. */
    private CompoundTag encodeJobData() {
        // Works on a copy, so a failure partway through leaves the stored blob as it was. With
        // keepRawJob set, the unreadable job keys pass through untouched and only the bound
        // container and cargo are rewritten.
        CompoundTag out = jobData.copy();
        DynamicOps<Tag> ops = jobOps();
        if (!keepRawJob) {
            JobCodecs.write(out, job, ops);
        }
        JobData.writeBound(out, boundContainer);
        JobData.writeCargo(out, cargoList(), ItemStack::isEmpty, ItemStack.CODEC, ops);
        return out;
    }

    /** Parse the stashed job blob into {@link #job}, and read the bound container and cargo. When the
     *  job cannot be read it resets to none but its raw blob is kept ({@link #keepRawJob}); the bound
     *  container and cargo still load, and the cargo container is built lazily once the type is
     *  resolved. */
    private void decodeJobData() {
        DynamicOps<Tag> ops = jobOps();
        // Registry-aware ops are needed here as well, or item and job codecs could not resolve
        // registry entries.
        JobCodecs.Read read = JobCodecs.read(jobData, ops);
        job = read.job();
        keepRawJob = read.keepRaw();
        read.problem().ifPresent(problem -> {
            if (JOB_WARNED.compareAndSet(false, true)) {
                NeroCompanionCommon.LOGGER.warn(
                        "[NeroCompanion] a companion's job could not be read ({}); it is kept unchanged "
                                + "and the companion starts without a job", problem);
            }
        });
        // These reads run even when the job itself failed, so a broken job never loses the bound
        // container or the cargo.
        boundContainer = JobData.readBound(jobData);
        storedCargo = JobData.readCargo(jobData, ItemStack.CODEC, ops, ItemStack.EMPTY);
        // Drops any built container, so cargo() rebuilds from the freshly decoded storedCargo at
        // the current slot count.
        cargo = null;
    }

    /** Stamps a record onto this entity: used for both load and deploy. */
    public void applyRecord(CompanionRecord record) {
        companionId = record.companionId();
        // The NO_OWNER sentinel maps back to a null owner, the same convention toRecord uses when
        // writing.
        ownerId = CompanionRecord.NO_OWNER.equals(record.ownerId()) ? null : record.ownerId();
        typeId = record.type();
        mode = record.mode();
        energy.setStored(record.energyFe());
        // Provisional alert state. The real capacity is not known yet; resolveType restores it
        // again against the configured low-battery percent once the type has been applied.
        energy.restoreAlertState(10);
        // Mutable copy, so later chip edits never write into the record's list.
        chips = new ArrayList<>(record.chips());
        // The slot view is rebuilt from activeChips on next use. activeChips itself is refreshed
        // when typeGeneration = -1 forces the next resolve.
        chipSlots = null;
        bondPoints = record.bondPoints();
        name = record.name();
        skin = record.skin();
        hat = record.hat();
        personalitySeed = record.personalitySeed();
        home = record.home();
        jobData = record.jobData();
        decodeJobData();
        // Health cannot be set yet because MAX_HEALTH depends on the type and chips. resolveType
        // applies it once and clears the flag.
        pendingHealth = record.health();
        healthPending = true;
        // Owner-set name hiding keeps the name off the synced custom name and sets the flag.
        boolean serverSide = level() instanceof ServerLevel;
        // Off the server thread, or on the client, there is no server to ask.
        MinecraftServer server = serverSide ? ((ServerLevel) level()).getServer() : null;
        // The privacy lookup is handed over as a supplier together with whether this is the server
        // thread, so hideOnApply decides whether to consult it.
        setFlag(FLAG_NAME_HIDDEN, CompanionPrivacy.hideOnApply(
                serverSide, server != null && server.isSameThread(),
                () -> CompanionPrivacy.namesShown(server, ownerId)));
        // Must follow setFlag, since syncCustomName reads the name-hidden bit from synced data.
        syncCustomName();
        typeGeneration = -1; // chips/type were replaced: force a fresh type resolve
        // Evaluate on the next tick rather than during load.
        needsEvaluation = true;
    }

    /** Deploy: binds the record to the deploying owner. The caller spawns and adds the entity. */
    public void deploy(CompanionRecord record, ServerPlayer owner) {
        // The record is rebound to the deploying player before it is applied, so ownerId becomes
        // the deployer.
        applyRecord(record.forDeployer(owner.getUUID()));
        // Deployed companions are never despawned by the game.
        this.setPersistenceRequired();
        // Seeded so owner() works before the first evaluation resolves the owner.
        ownerCache = owner;
        // Cleared so STAY picks a new anchor at the spawn position rather than one carried over.
        stayAnchor = null;
    }

    /** Recall: gives the cargo to the player, stores the record in a capsule, and removes the
     *  entity quietly. */
    public void recall(Player player, @Nullable ItemStack emptyCapsule) {
        // Gallery displays are never recalled into a capsule.
        if (galleryDisplay) {
            return;
        }
        // The cargo is handed out before the record is built. takeAllCargo empties it, so the
        // capsule's record carries no copy of the items the player just received.
        for (ItemStack stack : takeAllCargo()) {
            giveTo(player, stack);
        }
        CompanionRecord record = toRecord();
        ItemStack capsule = emptyCapsule != null ? emptyCapsule : new ItemStack(ModItems.CAPSULE.get());
        if (level() instanceof ServerLevel sl) {
            // A ticket of 0 means the ledger refused the recall as stale.
            long ticket = Recovery.recalled(sl.getServer(), record, getUUID());
            if (ticket == 0L) {
                // This record is stale: storing it would duplicate a companion already held
                // elsewhere, so no capsule is filled.
                if (player instanceof ServerPlayer sp) {
                    sp.sendSystemMessage(Component.translatable("gui.nerocompanion.reason.stale_record"), true);
                }
                // leavingQuietly must be set before discard so that remove() does not log this as
                // a death.
                leavingQuietly = true;
                discard();
                return;
            }
            CapsuleItem.store(sl.getServer(), capsule, record, energy.percent(), ticket);
            sl.playSound(null, getX(), getY(), getZ(), ModSounds.RECALL.get(),
                    SoundSource.NEUTRAL, 0.7f, ModSounds.pitch(getRandom()));
        }
        // A held empty capsule is filled in place. Only a newly made capsule needs to be put into
        // the inventory.
        if (emptyCapsule == null) {
            player.getInventory().placeItemBackInInventory(capsule, Prediction.SERVER_ONLY);
        }
        if (level() instanceof ServerLevel sl && companionId != null) {
            CompanionIndex.forServer(sl.getServer()).remove(companionId, getUUID());
            HudBoard.forServer(sl.getServer()).remove(companionId);
        }
        this.leavingQuietly = true;
        discard();
    }

    /** Whether this chassis salvages by default; subclasses may override. */
    public boolean salvagesByDefault() {
        return false;
    }

    /** Stale record: drops the cargo and leaves quietly, without a death record. */
    public void discardAsStale() {
        // Only the server acts. The call goes to super.remove directly, skipping this class's
        // remove(), so no death is recorded. For the same reason onLeaveWorld is called by hand,
        // and the index and HUD entries are not removed here.
        if (!(level() instanceof ServerLevel)) {
            return;
        }
        for (ItemStack stack : takeAllCargo()) {
            dropAtSelf(stack);
        }
        this.leavingQuietly = true;
        onLeaveWorld(Entity.RemovalReason.KILLED);
        super.remove(Entity.RemovalReason.DISCARDED);
    }

    /** Erased binding: drops the cargo, drops a capsule holding the erased record (at home when it
     *  is loaded, else here), and leaves quietly. */
    public void unbindForErasure() {
        // The isRemoved guard keeps a second erasure verdict from dropping another capsule.
        if (!(level() instanceof ServerLevel sl) || isRemoved()) {
            return;
        }
        for (ItemStack stack : takeAllCargo()) {
            dropAtSelf(stack);
        }
        // Built after the cargo was dropped, so the erased record carries no cargo. The capsule
        // gets ticket 0.
        CompanionRecord erased = ReclaimRecords.erased(toRecord());
        ItemStack capsule = new ItemStack(ModItems.CAPSULE.get());
        CapsuleItem.store(sl.getServer(), capsule, erased, energy.percent(), 0L);
        double x = getX();
        double y = getY() + 0.25d;
        double z = getZ();
        // The home position is used only when it is in this level and its chunk is loaded. The
        // capsule lands centred one block above the home block.
        if (home.isPresent() && home.get().isIn(sl) && sl.isLoaded(home.get().pos())) {
            BlockPos at = home.get().pos();
            x = at.getX() + 0.5d;
            y = at.getY() + 1.0d;
            z = at.getZ() + 0.5d;
        }
        ItemEntity item = new ItemEntity(sl, x, y, z, capsule);
        item.setDefaultPickUpDelay();
        sl.addFreshEntity(item);
        if (companionId != null) {
            CompanionIndex.forServer(sl.getServer()).remove(companionId, getUUID());
            HudBoard.forServer(sl.getServer()).remove(companionId);
        }
        this.leavingQuietly = true;
        discard();
    }

    // ---- functional state ----

    public @Nullable CompanionType typeDef() {
        return type;
    }

    /** Whether the resolved chassis is flagged small. */
    public boolean isSmallChassis() {
        return type != null && type.small();
    }

    public CompanionMode mode() {
        return mode;
    }

    /** The mode actually in force (sleep overrides the chosen mode). */
    public CompanionMode effectiveMode() {
        // The throttle's sleep beats the chosen mode. Sleep here does not change mode, so the
        // companion wakes back into its chosen mode.
        return throttle.sleeping() ? CompanionMode.SLEEP : mode;
    }

    public CompanionMode syncedMode() {
        // Carries the effective mode written by syncData, so clients see SLEEP while the throttle
        // holds the companion asleep.
        return CompanionMode.byOrdinal(entityData.get(DATA_MODE));
    }

    /** Sets the mode through {@link #trySetMode}; true when it was accepted. */
    public boolean setMode(CompanionMode newMode, ServerPlayer actor) {
        return trySetMode(newMode, actor, false).ok();
    }

    /** Whether this companion (its chassis or fitted chips) can run {@code mode}. Does NOT account
     *  for energy/battery -- see {@link #modeDenial}. */
    public boolean supportsMode(CompanionMode mode) {
        // Sleep is always allowed.
        if (mode == CompanionMode.SLEEP) {
            return true;
        }
        // Chips can unlock modes the chassis does not have.
        boolean chassis = type == null || type.supports(mode);
        // With no resolved type every mode counts as supported by the chassis.
        return chassis || ChipEffects.unlockedModes(activeChips).contains(mode);
    }

    /** The refusal for {@code mode} right now, or {@code null} when it would be honored.
     *  Order: chip > type > empty > low battery. */
    public Payloads.@Nullable Feedback modeDenial(CompanionMode mode) {
        if (!supportsMode(mode)) {
            // A chip that unlocks it names itself; otherwise the chassis cannot.
            Optional<ChipKind> chip = ChipEffects.unlockerOf(mode);
            // The chip is named only when this chassis accepts its category. Otherwise the refusal
            // blames the type, because no chip could help.
            if (chip.isPresent() && type != null
                    && type.chipCategories().contains(chip.get().category())) {
                return Payloads.Feedback.deny("gui.nerocompanion.reason.chip",
                        "@item.nerocompanion." + chip.get().itemName(1));
            }
            return Payloads.Feedback.deny("gui.nerocompanion.reason.type",
                    "@entity." + typeId().getNamespace() + "." + typeId().getPath());
        }
        // Sleep is never refused for energy.
        if (mode == CompanionMode.SLEEP) {
            return null;
        }
        if (energy.isEmpty()) {
            return Payloads.Feedback.deny("gui.nerocompanion.reason.empty");
        }
        // A low battery refuses only active-drain modes; passive modes stay selectable until the
        // battery is empty.
        if (mode.isActiveDrain() && energy.isLow(NeroCompanionConfig.limits().lowBatteryPercent())) {
            return Payloads.Feedback.deny("gui.nerocompanion.reason.low_battery");
        }
        return null;
    }

    /** Sets the mode when the owner asks and the companion can run it; refuses otherwise. With
     *  {@code comeHere}, also clears the stay anchor, leaves the shoulder, and relocates near a
     *  distant owner in the same level. */
    public Payloads.Feedback trySetMode(CompanionMode newMode, ServerPlayer actor, boolean comeHere) {
        // Client-side calls and non-owners, fake players included, are refused before anything
        // else is checked.
        if (!(level() instanceof ServerLevel) || !isOwnedBy(actor)) {
            return Payloads.Feedback.deny("gui.nerocompanion.reason.not_owner");
        }
        // A companion whose saved data could not be read stays inert; controls must not change it.
        if (brokenRecord != null) {
            return Payloads.Feedback.deny("gui.nerocompanion.reason.not_live");
        }
        if (comeHere && newMode != CompanionMode.FOLLOW) {
            // "Come here" is a follow command; combined with another mode it is refused.
            return Payloads.Feedback.deny("gui.nerocompanion.reason.type",
                    "@mode.nerocompanion." + newMode.id());
        }
        Payloads.Feedback denial = modeDenial(newMode);
        if (denial != null) {
            return denial;
        }
        // Only an actual change dirties the ledger and drops the stay anchor, so re-selecting the
        // same mode leaves STAY where it was.
        if (newMode != mode) {
            mode = newMode;
            stayAnchor = null;
            needsEvaluation = true;
            ledgerDirty = true;
        }
        if (comeHere) {
            stayAnchor = null;
            if (isPerched()) {
                stopPerch();
            }
            // Same level only, and only when more than 16 blocks away.
            if (actor.level() == level() && distanceToSqr(actor) > 256.0) {
                relocateNear(actor.blockPosition(), 1);
            }
            needsEvaluation = true;
        }
        return Payloads.Feedback.ok("gui.nerocompanion.saved");
    }

    // ---- appearance & behaviour ----

    /** Mirrors the companion name into the custom name unless it is hidden; the vanilla
     *  nameplate is kept off. */
    private void syncCustomName() {
        // Vanilla's floating custom-name tag is always turned off; the bond nameplate shows the
        // name instead.
        boolean hidden = (entityData.get(DATA_FLAGS) & FLAG_NAME_HIDDEN) != 0;
        setCustomName(hidden ? null : name.map(Component::literal).orElse(null));
        setCustomNameVisible(false);
    }

    /** Updates the name-hidden flag, touching entity data only when the value changes. */
    private void applyNamePrivacy(boolean shown) {
        boolean hidden = (entityData.get(DATA_FLAGS) & FLAG_NAME_HIDDEN) != 0;
        // hidden != shown means the flag already agrees with the setting (shown with not hidden,
        // or hidden with not shown), so nothing is written.
        if (hidden != shown) {
            return;
        }
        setFlag(FLAG_NAME_HIDDEN, !shown);
        syncCustomName();
    }

    public void setCompanionName(Optional<String> newName) {
        // Capped and blank-filtered here for every caller.
        this.name = newName.map(CompanionRecord::capName).filter(s -> !s.isEmpty());
        syncCustomName();
        needsEvaluation = true;
        ledgerDirty = true;
    }

    public Optional<String> companionName() {
        return name;
    }

    public int bondPoints() {
        return bondPoints;
    }

    public Optional<Identifier> skin() {
        return skin;
    }

    public Optional<Identifier> hat() {
        return hat;
    }

    /** Sets the skin or hat and syncs it. */
    public void setLook(boolean isHat, Optional<Identifier> id) {
        if (isHat) {
            this.hat = id;
            // An empty string is the synced form of "no hat"; the same applies to the skin below.
            entityData.set(DATA_HAT, id.map(Identifier::toString).orElse(""));
        } else {
            this.skin = id;
            entityData.set(DATA_SKIN, id.map(Identifier::toString).orElse(""));
        }
        needsEvaluation = true;
        ledgerDirty = true;
    }

    /**
     * Impulse kinds. Each rides entity-event byte IMPULSE_EVENT + kind, so 0 to 4 become bytes 90
     * to 94. A new kind also needs IMPULSES raised.
     */
    public static final int IMPULSE_EMOTE = 0;
    public static final int IMPULSE_PET = 1;
    public static final int IMPULSE_TRICK = 2;
    public static final int IMPULSE_STOMP = 3;
    public static final int IMPULSE_PICKUP = 4;

    /** Broadcasts an impulse event for clients to animate; out-of-range impulses are ignored. */
    public void impulse(int impulse) {
        // Anything outside [0, IMPULSES) is dropped, so an event byte outside the reserved range
        // is never sent.
        if (impulse < 0 || impulse >= IMPULSES || !(level() instanceof ServerLevel sl)) {
            return;
        }
        sl.broadcastEntityEvent(this, (byte) (IMPULSE_EVENT + impulse));
    }

    @Override
    public void handleEntityEvent(byte id) {
        // Bytes in the reserved range are handled here and never reach vanilla's event handling.
        if (id >= IMPULSE_EVENT && id < IMPULSE_EVENT + IMPULSES) {
            ClientBridge.get().onImpulse(getId(), id - IMPULSE_EVENT);
            return;
        }
        super.handleEntityEvent(id);
    }

    public String syncedSkin() {
        return entityData.get(DATA_SKIN);
    }

    public String syncedHat() {
        return entityData.get(DATA_HAT);
    }

    // ---- chips ----

    /** The chassis chip validation checks against. An unresolved type falls back to the
     *  built-in defaults for this entity type. */
    public ChipValidation.Chassis chassis() {
        // Validation still has a chassis to check against before the first type resolve.
        CompanionType def = type;
        if (def == null) {
            def = CompanionType.defaults(typeId(), BuiltInRegistries.ENTITY_TYPE.getKey(getType()),
                    locomotion());
        }
        return new ChipValidation.Chassis(def.chipSlots(), def.chipCategories());
    }

    /** The slot view of the fitted set -- built from the active chips, never the raw {@link #chips},
     *  which the record preserves whole. */
    public ChipSlots chipSlots() {
        // Cached. chipsChanged, applyRecord and sanitizeChips null it whenever the fitted set may
        // have moved.
        if (chipSlots == null) {
            chipSlots = ChipSlots.of(chassis().slots(), activeChips,
                    (kind, tier) -> ModItems.chip(kind, tier));
        }
        return chipSlots;
    }

    public ChipValidation.Result insertChip(ChipItem chip, int slot) {
        ChipRules.Exclusions rules = level() instanceof ServerLevel sl
                ? ChipRules.forServer(sl.getServer()) : ChipRules.DEFAULT;
        // Validated against the full loadout, not activeChips, so chips kept off a smaller chassis
        // still count.
        ChipValidation.Result result = ChipValidation.insert(
                chips, chassis(), slot, chip.kind(), chip.tier(), rules);
        if (result.ok()) {
            // Replaced with a new list rather than mutated, so lists already handed out by chips()
            // stay unchanged.
            chips = new ArrayList<>(ChipValidation.withInserted(chips, chip.toChipStack()));
            chipsChanged();
            if (level() instanceof ServerLevel sl2) {
                CompanionProgress.chipInstalled(sl2.getServer(), ownerId);
            }
        }
        return result;
    }

    public @Nullable ChipStack removeChip(int slot) {
        // The slot indexes the full loadout list, which is why the chip is read from chips only
        // after validation accepts the slot.
        if (!ChipValidation.remove(chips, slot).ok()) {
            return null;
        }
        ChipStack removed = chips.get(slot);
        chips = new ArrayList<>(ChipValidation.withRemoved(chips, slot));
        chipsChanged();
        return removed;
    }

    private void chipsChanged() {
        chipSlots = null;
        // Capacity, speed and slots all move with the chips.
        typeGeneration = -1; // capacity/speed/slots all move with the chips
        if (level() instanceof ServerLevel sl) {
            // Off the server the resolve and the mode fallback wait until the next server
            // evaluation.
            resolveType(sl);
            if (!supportsMode(mode)) {
                // The mode's unlocking chip is gone: fall back to the default mode.
                mode = type != null ? type.defaultMode() : CompanionMode.FOLLOW;
                stayAnchor = null;
            }
        }
        needsEvaluation = true;
        ledgerDirty = true;
    }

    // ---- energy delivery ----

    /** Receives charge and notes the charging state for one second; the first accepted charge
     *  counts toward progress. Returns the amount accepted. */
    public long receiveCharge(long fe, long fePerTick) {
        // Only accepted energy counts. A full battery accepts 0 and leaves the charging state
        // unchanged.
        long accepted = energy.insert(fe);
        if (accepted > 0) {
            if (!chargeNoted && level() instanceof ServerLevel sl) {
                chargeNoted = true;
                CompanionProgress.charged(sl.getServer(), ownerId);
            }
            // Example: a charge at game time 100 keeps isCharging() true through tick 120, so a
            // charger feeding once a second shows no gap.
            chargingUntil = level().getGameTime() + 20L;
            // Held at a minimum of 1, so a charging companion never reports 0 FE per tick.
            chargingFePerTick = Math.max(1L, fePerTick);
            // Synced at once so the gauge moves while charging, not only on the next evaluation.
            entityData.set(DATA_ENERGY_PCT, (byte) energy.percent());
        }
        return accepted;
    }

    /** Whether charge was received within the last second. */
    public boolean isCharging() {
        return level().getGameTime() <= chargingUntil;
    }

    public long chargingFePerTick() {
        return isCharging() ? chargingFePerTick : 0L;
    }

    /** The effective per-second drain pair {@code [idle, active]}: the base rates from the resolved
     *  type, adjusted by the active chips. */
    public long[] drains() {
        CompanionType def = type;
        if (def == null) {
            // An unresolved type drains nothing.
            return new long[]{0L, 0L};
        }
        return new long[]{
                ChipEffects.drain(def.energy().drainIdlePerSecond(), activeChips),
                ChipEffects.drain(def.energy().drainActivePerSecond(), activeChips)};
    }

    /** Parks this companion into a bay, which becomes its home.
     *  @return the parked record, or null for gallery displays and when the ledger refused the park */
    public @Nullable CompanionRecord removeForParking(HomePos bay) {
        if (galleryDisplay) {
            return null;
        }
        // The old home is put back if the ledger refuses the park, leaving the companion exactly
        // as it was.
        Optional<HomePos> previousHome = home;
        home = Optional.of(bay);
        // The record is built with the bay already set as home, so the parked record points at the
        // bay.
        CompanionRecord record = toRecord();
        if (level() instanceof ServerLevel sl && companionId != null) {
            if (!Recovery.parked(sl.getServer(), record, getUUID(), bay)) {
                home = previousHome;
                return null;
            }
            CompanionIndex.forServer(sl.getServer()).remove(companionId, getUUID());
            HudBoard.forServer(sl.getServer()).remove(companionId);
        }
        this.leavingQuietly = true;
        discard();
        return record;
    }

    /** Marks a freshly built instance as a gallery showcase piece; the pose is applied on the
     *  next evaluation. */
    public void markGalleryDisplay(GalleryPose pose) {
        this.galleryDisplay = true;
        this.galleryPose = pose;
        this.needsEvaluation = true;
    }

    public boolean isGalleryDisplay() {
        return galleryDisplay;
    }

    // ---- accessors for the controllers and screens ----

    public boolean isInert() {
        return brokenRecord != null;
    }

    public CompanionEnergy energy() {
        return energy;
    }

    public int energyPercentSynced() {
        return entityData.get(DATA_ENERGY_PCT);
    }

    public List<ChipStack> chips() {
        // Both accessors return immutable copies; callers cannot edit the loadout through them.
        return List.copyOf(chips);
    }

    /** The fitted set the controllers actually read. A chassis stingier than its loadout sheds
     *  the excess here while {@link #chips} keeps the loadout whole. */
    public List<ChipStack> activeChips() {
        return List.copyOf(activeChips);
    }

    public void setBondPoints(int points) {
        // Negative input clamps to 0, and the synced bond level updates in the same step.
        this.bondPoints = Math.max(0, points);
        entityData.set(DATA_BOND_LEVEL, (byte) Bond.level(bondPoints));
    }

    public Optional<HomePos> home() {
        return home;
    }

    public void setHome(@Nullable HomePos home) {
        this.home = Optional.ofNullable(home);
    }

    public Throttle throttle() {
        return throttle;
    }

    public boolean isWorking() {
        return (entityData.get(DATA_FLAGS) & FLAG_WORKING) != 0;
    }

    /** Whether this companion is perched on its owner's shoulder. */
    public boolean isPerched() {
        return (entityData.get(DATA_FLAGS) & FLAG_PERCHED) != 0;
    }

    /** Whether the companion is asleep right now (throttle or SLEEP mode). Client-safe.
     *  Distinct from {@link #isInert}. */
    public boolean isSleepingCompanion() {
        return (entityData.get(DATA_FLAGS) & FLAG_SLEEPING) != 0;
    }

    /** Ticks remaining before a companion may perch again (server side; not synced). */
    public int perchCooldown() {
        return perchCooldown;
    }

    public @Nullable Identifier gateForCurrentMode() {
        if (type == null) {
            return null;
        }
        Map<CompanionMode, Identifier> gates = type.requiresGate();
        // A mode with no gate entry yields null, meaning no gate.
        return gates.get(mode);
    }

    /** Where a STAYING companion stands; taken from the current position when unset. */
    public Vec3 stayAnchor() {
        if (stayAnchor == null) {
            // Fixed on first read, so STAY holds the spot where it was first asked for until a
            // mode change or a recall clears it.
            stayAnchor = position();
        }
        return stayAnchor;
    }

    /** The idle-trait index in {@code [0, TRAITS)}, derived from the personality seed. Clients
     *  read {@link #syncedTrait()}. */
    public int trait() {
        // floorMod keeps the index non-negative for negative seeds. For example seed -7 with 6
        // traits gives 5, not -1.
        return Math.floorMod(personalitySeed, TRAITS);
    }

    private void setFlag(byte flag, boolean on) {
        byte flags = entityData.get(DATA_FLAGS);
        // Writes only on change, so an unchanged bit never marks the synced data dirty.
        byte next = (byte) (on ? (flags | flag) : (flags & ~flag));
        if (next != flags) {
            entityData.set(DATA_FLAGS, next);
        }
    }

    // ---- evaluation ----

    /** Per-tick work hook while awake, live, and not skipped by the scheduler. */
    protected void onWorkTick() {
    }

    /** Subclass hook for the owner interacting; runs before the generic remote, chip, and capsule
     *  handling. Any result but PASS ends the interaction. */
    protected InteractionResult onInteractOwner(Player owner, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** Called on the server when the companion leaves the world (removal or stale discard). */
    protected void onLeaveWorld(Entity.RemovalReason reason) {
    }

    /** Notes that a job finished. No-op off the server. */
    public void jobDone() {
        jobDone(null);
    }

    /** Notes that a job finished; the first of each {@code work} kind counts toward progress. */
    public void jobDone(@Nullable CompanionProgress.Work work) {
        if (level() instanceof ServerLevel sl && brokenRecord == null) {
            PersonalityHooks.get().onJobDone(this);
            // Set.add is true only the first time for each kind. workNoted is not saved, so the
            // count starts again after a reload.
            if (work != null && workNoted.add(work)) {
                CompanionProgress.workDone(sl.getServer(), ownerId, work);
            }
        }
    }

    /** Sets the FLAG_WORKING bit; a change marks {@link #needsEvaluation} so the next tick
     *  re-evaluates. */
    public void setWorking(boolean working) {
        // A no-op when the bit is already in that state, so repeated calls do not force extra
        // evaluations.
        if (working != isWorking()) {
            setFlag(FLAG_WORKING, working);
            needsEvaluation = true;
        }
    }

    public CompanionJob job() {
        return job;
    }

    /** Sets the live job; null clears it. Rejects job types with no registered codec. */
    public void setJob(@Nullable CompanionJob newJob) {
        CompanionJob next = newJob == null ? CompanionJob.none() : newJob;
        // The job is refused here rather than at save time, where it could not be encoded.
        if (!next.isNone() && !JobCodecs.isRegistered(next.jobType())) {
            throw new IllegalStateException("no codec registered for job type " + next.jobType());
        }
        this.job = next;
        // Once a job is set explicitly, the next save encodes the live job instead of the
        // preserved raw blob.
        this.keepRawJob = false; // a real set overrides a preserved blob
    }

    public Optional<HomePos> boundContainer() {
        return boundContainer;
    }

    public void bindContainer(@Nullable HomePos container) {
        this.boundContainer = Optional.ofNullable(container);
    }

    /** Storage size: the chassis slots plus chip bonuses. */
    public int cargoSlots() {
        CompanionType def = type;
        // 0 before the type is resolved.
        return def == null ? 0 : def.cargoSlots() + ChipEffects.cargoSlots(activeChips);
    }

    /** The cargo inventory, sized to the current slot count; a shrink drops the overflow at the
     *  companion. Off the server this is an empty container. */
    public SimpleContainer cargo() {
        if (!(level() instanceof ServerLevel sl)) {
            // The client gets a throwaway empty container; its contents are never read or saved.
            return new SimpleContainer(0);
        }
        // Resolving first ensures the slot count below reflects the type and chips.
        if (type == null) {
            resolveType(sl);
        }
        int size = cargoSlots();
        // A changed slot count rebuilds the container, which can spill items.
        if (cargo == null || cargo.getContainerSize() != size) {
            rebuildCargo(size);
        }
        return cargo;
    }

    private List<ItemStack> cargoList() {
        // Before the first build, the loaded cargo is the content.
        if (cargo == null) {
            // Not built yet: the loaded cargo is the content.
            return storedCargo;
        }
        List<ItemStack> list = new ArrayList<>(cargo.getContainerSize());
        for (int i = 0; i < cargo.getContainerSize(); i++) {
            list.add(cargo.getItem(i));
        }
        return list;
    }

    private void rebuildCargo(int size) {
        List<ItemStack> current = cargoList();
        // Size is held at 0 or more, so a negative slot count cannot break the container.
        SimpleContainer next = new SimpleContainer(Math.max(0, size));
        // Stacks are copied by index; only the prefix that still fits moves across.
        for (int i = 0; i < Math.min(next.getContainerSize(), current.size()); i++) {
            next.setItem(i, current.get(i));
        }
        // Shrunk: the tail drops at the companion.
        List<ItemStack> spill = JobData.overflow(current, next.getContainerSize(), ItemStack::isEmpty);
        cargo = next;
        // storedCargo is cleared once the container exists, so items are never saved from both.
        storedCargo = List.of(); // the container is the content from here on
        for (ItemStack stack : spill) {
            dropAtSelf(stack);
        }
    }

    /** Empties the cargo, returning copies of the non-empty stacks. */
    private List<ItemStack> takeAllCargo() {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack stack : cargoList()) {
            if (!stack.isEmpty()) {
                // Copies are returned because the container is cleared right after; the caller
                // owns the copies.
                out.add(stack.copy());
            }
        }
        if (cargo != null) {
            cargo.clearContent();
        }
        // The buffered cargo is cleared too, so a container that was never built cannot bring the
        // items back on save.
        storedCargo = List.of();
        return out;
    }

    private void dropAtSelf(ItemStack stack) {
        if (stack.isEmpty() || !(level() instanceof ServerLevel sl)) {
            return;
        }
        ItemEntity item = new ItemEntity(sl, getX(), getY() + 0.25, getZ(), stack);
        item.setDefaultPickUpDelay();
        sl.addFreshEntity(item);
    }

    private static void giveTo(Player player, ItemStack stack) {
        player.getInventory().placeItemBackInInventory(stack, Prediction.SERVER_ONLY);
    }

    /** Sets the napping flag (resting on a charger). */
    public void setNapping(boolean napping) {
        setFlag(FLAG_NAPPING, napping);
    }

    public boolean isNapping() {
        return (entityData.get(DATA_FLAGS) & FLAG_NAPPING) != 0;
    }

    /** Charger hook; ignored for inert or removed companions. */
    public final void chargerTick(int ticks) {
        // final so inert and removed companions are filtered out before any subclass charger logic
        // runs.
        if (brokenRecord == null && !isRemoved()) {
            onChargerTick(ticks);
        }
    }

    protected void onChargerTick(int ticks) {
    }

    public int syncedTrait() {
        return entityData.get(DATA_TRAIT);
    }

    public int syncedBondLevel() {
        return entityData.get(DATA_BOND_LEVEL);
    }

    public byte syncedFlags() {
        return entityData.get(DATA_FLAGS);
    }

    // ---- tick ----

    @Override
    public void tick() {
        if (level() instanceof ServerLevel sl) {
            // The timing covers vanilla's tick as well as the companion tick. The finally block
            // stops the probe even if either throws.
            long started = BudgetProbe.start();
            try {
                super.tick();
                serverCompanionTick(sl);
            } finally {
                BudgetProbe.stop(started);
            }
        } else {
            super.tick();
            clientPerchTick();
        }
    }

    private void serverCompanionTick(ServerLevel sl) {
        // Dead companions do no companion work while they are still in the world.
        if (!isAlive()) {
            return;
        }
        if (perchCooldown > 0) {
            perchCooldown--;
        }
        if (needsEvaluation || CompanionScheduler.isEvaluationTick(tickCount, getId())) {
            // Cleared before evaluating, so anything that sets it during evaluate schedules
            // another evaluation for the next tick.
            needsEvaluation = false;
            evaluate(sl);
        }
        // Pinned after evaluate, so a perch the evaluation just ended is not re-pinned this tick.
        if (isPerched()) {
            pinToShoulder();
        }
        // Work only when the AI stepped this tick, the companion is live and awake, and not salvaging.
        if (!aiSkipped && brokenRecord == null && !isRemoved()
                && effectiveMode() != CompanionMode.SLEEP
                && throttle.reason() != Throttle.Reason.SALVAGING) {
            onWorkTick();
        }
    }

    /** The scheduled server evaluation: broken guard, type resolve, recovery verdict, throttle,
     *  energy, alerts, mode controller, index and HUD sync, synced data. */
    private void evaluate(ServerLevel sl) {
        // With an unreadable record only the sleep state is written. No type resolve, ledger,
        // owner or index work happens.
        if (brokenRecord != null) {
            // Unreadable saved data: stay asleep and touch nothing else.
            this.throttle = new Throttle(Throttle.State.SLEEP, Throttle.Reason.NO_OWNER);
            setFlag(FLAG_SLEEPING, true);
            entityData.set(DATA_MODE, (byte) CompanionMode.SLEEP.ordinal());
            return;
        }
        // Resolved before the gallery branch, because gallery displays also read type-derived
        // attributes and flags.
        resolveType(sl);
        if (galleryDisplay) {
            galleryEvaluate(sl);
            return;
        }
        // Get out of walls the companion has ended up inside.
        if (!isPerched() && isInWall()) {
            relocateNear(blockPosition(), 0);
        }
        // A companion spawned without a record gets its id before the ledger sees it.
        if (this.companionId == null) {
            this.companionId = UUID.randomUUID();
        }
        // The dirty mark is consumed here, so each state change forces exactly one ledger touch.
        boolean forceTouch = ledgerDirty;
        ledgerDirty = false;
        RecoveryBook.Verdict verdict = Recovery.evaluate(this, forceTouch);
        // A stale or erased verdict ends this evaluation; the companion is already leaving the
        // world.
        if (verdict == RecoveryBook.Verdict.STALE) {
            discardAsStale();
            return;
        }
        if (verdict == RecoveryBook.Verdict.ERASED) {
            unbindForErasure();
            return;
        }
        applyNamePrivacy(CompanionPrivacy.namesShown(sl.getServer(), ownerId));
        Salvage.dropIfExpired(this);
        ServerPlayer owner = resolveOwner();
        // Refreshed every evaluation. owner() only returns what was resolved here.
        this.ownerCache = owner;
        boolean online = owner != null;
        boolean same = owner != null && owner.level() == sl;
        // Double.MAX_VALUE stands for "no owner nearby" when the owner is offline or in another
        // level.
        double distanceSq = owner != null && same ? distanceToSqr(owner) : Double.MAX_VALUE;
        CompanionLimits limits = NeroCompanionConfig.limits();
        boolean low = energy.isLow(limits.lowBatteryPercent());
        boolean homeReachable = homeReachable(sl, limits);
        // Off-world conditions at this spot: hazards put the companion to sleep unless it has
        // radiation shielding, and fliers scale their speed with gravity.
        OffWorld where = NerospaceCompat.environment(sl, blockPosition());
        boolean hazard = OffWorldRules.sleepsInHazard(where,
                ChipEffects.has(activeChips(), ChipKinds.RAD_SHIELDING));
        // Only fliers scale with gravity. The factor is also folded into FLYING_SPEED whenever the
        // type resolves.
        if (locomotion() == Locomotion.FLYING) {
            applyFlightFactor(OffWorldRules.flightFactor(where.gravity()));
        }
        Throttle previous = this.throttle;
        Throttle next = CompanionScheduler.evaluate(
                new CompanionScheduler.Input(ownerId != null, online, same, distanceSq,
                        isWorking(), energy.isEmpty(), low, homeReachable,
                        Salvage.keepsAwake(this, online), hazard),
                limits);
        this.throttle = next;
        // Tell the owner once, when a hazard sleep begins.
        if (owner != null && next.reason() == Throttle.Reason.HAZARD
                && (previous == null || previous.reason() != Throttle.Reason.HAZARD)) {
            owner.sendSystemMessage(Component.translatable("message.nerocompanion.radiation_sleep",
                    getDisplayName()), true);
        }
        // Drain once per interval, by what the companion is doing.
        CompanionMode effective = effectiveMode();
        CompanionType def = type;
        long now = sl.getGameTime();
        // Drain runs only once the interval since the last drain has elapsed, however often
        // evaluation runs. An unresolved type never drains.
        if (def != null && CompanionScheduler.intervalElapsed(now, lastDrainTick)) {
            lastDrainTick = now;
            long[] drains = drains();
            energy.drainSecond(CompanionEnergy.activityFor(effective, isPerched(), isWorking()),
                    drains[0], drains[1]);
        }
        // Suit Tender runs on its own interval.
        if (def != null && CompanionScheduler.intervalElapsed(now, lastTenderTick)) {
            lastTenderTick = now;
            tendSuit(owner, same, distanceSq, effective, limits);
        }
        // takeLowAlert gates the message so the owner is not told again on every evaluation while
        // the battery stays low.
        if (low && owner != null && energy.takeLowAlert(limits.lowBatteryPercent())) {
            owner.sendSystemMessage(Component.translatable(homeReachable
                            ? "message.nerocompanion.low_battery_home"
                            : "message.nerocompanion.low_battery", getDisplayName()), true);
            CompanionAlerts.raise(sl.getServer(), ownerId, AlertText.Kind.LOW_BATTERY,
                    companionId, typeId(), name);
        }
        // The controller gets the effective mode, so a sleeping companion runs sleep goals
        // whatever mode was chosen.
        modeController().apply(effective, throttle.reason() == Throttle.Reason.SALVAGING);
        if (locomotion() == Locomotion.FLYING && !isNoGravity()) {
            setNoGravity(true); // keep fliers afloat
        }
        // Unowned companions stay out of the companion index and publish no HUD entry.
        if (ownerId != null) {
            CompanionIndex.forServer(sl.getServer())
                    .touch(companionId, ownerId, getUUID(), region());
        }
        // Synced after all the state above is settled, so clients see this evaluation's results.
        syncData(effective);
        if (ownerId != null) {
            HudBoard.forServer(sl.getServer()).publish(ownerId, hudEntry(effective, low));
        }
        PersonalityHooks.get().onTick(this);
    }

    /** Suit Tender: tops up the energy of the owner's worn chest item from this companion's
     *  battery, paying only for what the item actually takes. Quiet without the chip, without an
     *  eligible owner, or without an energy item. */
    private void tendSuit(@Nullable ServerPlayer owner, boolean same, double distanceSq,
                          CompanionMode effective, CompanionLimits limits) {
        // This needs the chip in the active set, not just the loadout, and an owner online.
        if (owner == null || !ChipEffects.has(activeChips, ChipKinds.SUIT_TENDER)) {
            return;
        }
        ItemStack chest = owner.getItemBySlot(EquipmentSlot.CHEST);
        NeroEnergyStorage item = ItemEnergyLookup.find(chest);
        boolean asleep = throttle.sleeping()
                || effective == CompanionMode.SLEEP;
        if (item == null || !SuitTender.eligible(new SuitTender.Facts(
                true, true, same, distanceSq, asleep, true), limits.throttleDistance())) {
            return;
        }
        double ratio = EnergyConversions.neroToForgeRatio();
        // Size the offer by the item's room, simulate, pay for the accepted amount, insert, and
        // refund whatever the item did not take.
        long paid = 0L;
        try {
            // The offer is sized by the room the worn item reports, capped by what this battery
            // can spare above the low-battery line.
            long room = SuitTender.roomFe(item.getAmount(), item.getCapacity(), ratio);
            long fe = SuitTender.feToGive(energy.stored(), energy.capacity(),
                    limits.lowBatteryPercent(), room);
            long offer = SuitTender.neFor(fe, ratio);
            if (offer <= 0L) {
                return;
            }
            // Simulated first, so only what the item will take is paid for. min guards against an
            // item reporting more than was offered.
            long accepted = Math.min(offer, item.insert(offer, true));
            long cost = SuitTender.feCost(accepted, ratio);
            // Nothing is paid when the item takes nothing or the battery cannot cover the cost.
            if (accepted <= 0L || !energy.tryPay(cost)) {
                return;
            }
            // Recorded before the real insert, so an exception from the item gets the full cost
            // refunded.
            paid = cost;
            // A negative return from the item counts as 0 moved.
            long moved = Math.max(0L, item.insert(accepted, false));
            if (moved < accepted) {
                // When the real insert moves less than the simulation promised, the difference in
                // cost goes back into the battery.
                energy.insert(cost - SuitTender.feCost(moved, ratio));
            }
            // Cleared once delivery is settled, so the catch block never refunds energy the item
            // already holds.
            paid = 0L;
        } catch (RuntimeException e) {
            // Refund energy that was paid but not delivered.
            if (paid > 0L) {
                energy.insert(paid);
            }
            if (SUIT_TENDER_WARNED.compareAndSet(false, true)) {
                NeroCompanionCommon.LOGGER.warn(
                        "[NeroCompanion] Suit Tender skipped a worn item ({} failed: {})",
                        item.getClass().getName(), e.getClass().getSimpleName());
            }
        }
    }

    private static final AtomicBoolean SUIT_TENDER_WARNED = new AtomicBoolean();

    /** The gallery showcase evaluation: holds the frozen pose still and sets the synced data the
     *  renderers read; none of the regular lifecycle runs. */
    private void galleryEvaluate(ServerLevel sl) {
        if (galleryPose == null) {
            // Reloaded instance: recover the pose by entity id.
            galleryPose = GalleryDisplays.poseFor(getUUID());
        }
        GalleryPose pose = galleryPose;
        if (pose == null) {
            // No pose to hold: remove quietly.
            leavingQuietly = true;
            // A display with no pose to hold removes itself quietly, without a death record.
            discard();
            return;
        }
        applyNamePrivacy(CompanionPrivacy.namesShown(sl.getServer(), ownerId));
        getNavigation().stop();
        setDeltaMovement(Vec3.ZERO);
        if (locomotion() == Locomotion.FLYING && !isNoGravity()) {
            setNoGravity(true);
        }
        // A null mode or a negative percent or level in the pose falls back to the live value.
        CompanionMode shown = pose.mode() != null ? pose.mode() : mode;
        entityData.set(DATA_MODE, (byte) shown.ordinal());
        entityData.set(DATA_ENERGY_PCT, (byte) (pose.energyPercent() >= 0
                ? pose.energyPercent() : energy.percent()));
        entityData.set(DATA_SKIN, skin.map(Identifier::toString).orElse(""));
        entityData.set(DATA_HAT, hat.map(Identifier::toString).orElse(""));
        entityData.set(DATA_BOND_LEVEL, (byte) (pose.bondLevel() >= 0
                ? pose.bondLevel() : Bond.level(bondPoints)));
        entityData.set(DATA_TRAIT, (byte) trait());
        // Keep the name-hidden bit; the sleeping, working and napping bits come from the pose.
        byte nameHidden = (byte) (entityData.get(DATA_FLAGS) & FLAG_NAME_HIDDEN);
        // Only the sleeping, working and napping bits come from the pose. The perched bit is
        // always off, and the name-hidden bit keeps the privacy setting.
        byte shownFlags = (byte) (pose.flags()
                & (FLAG_SLEEPING | FLAG_WORKING | FLAG_NAPPING));
        entityData.set(DATA_FLAGS, (byte) (nameHidden | shownFlags));
        // The nameplate shows only when the pose asks for it and there is a custom name that
        // privacy did not hide.
        setCustomNameVisible(pose.nameVisible() && getCustomName() != null);
    }

    /** This companion's HUD board entry: status flags, the gauge numbers, and per-mode bits for
     *  what it supports or a chip could unlock. */
    public Payloads.HudEntry hudEntry(CompanionMode effective, boolean low) {
        // Bit 1 always marks the entry present. Example: an asleep companion on low battery that
        // is not working reports 1|2|4 = 7.
        int flags = 1; // present
        if (effective == CompanionMode.SLEEP) {
            flags |= 2; // sleeping
        }
        if (low) {
            flags |= 4; // low battery
        }
        if (isWorking()) {
            flags |= 8; // working
        }
        // Per mode: supported, or unsupported but unlockable by a chip this chassis accepts.
        int modes = 0;
        ChipValidation.Chassis chassis = chassis();
        for (CompanionMode each : CompanionMode.values()) {
            boolean supported = supportsMode(each);
            // A mode counts as chip-unlockable only when it is unsupported and its unlocking
            // chip's category fits this chassis.
            boolean chip = !supported && ChipEffects.unlockerOf(each)
                    .filter(kind -> chassis.categories().contains(kind.category()))
                    .isPresent();
            modes |= Payloads.HudEntry.modeBits(supported, chip, each);
        }
        // The entry carries the chosen mode; sleep shows through the flags instead.
        return new Payloads.HudEntry(companionId, Optional.of(typeId()),
                name.orElse(""), mode, energy.percent(), Bond.level(bondPoints), flags,
                getId(), modes);
    }

    /** Whether home is in this level and within the configured return range. */
    private boolean homeReachable(ServerLevel sl, CompanionLimits limits) {
        if (home.isEmpty()) {
            return false;
        }
        HomePos pos = home.get();
        double range = limits.returnHomeRange();
        // Compared squared. A return range of 32 allows a squared distance up to 1024 from the
        // home block's centre.
        return pos.isIn(sl) && pos.pos().distToCenterSqr(position()) <= range * range;
    }

    public RegionKey region() {
        return RegionKey.ofBlock(level().dimension().identifier().toString(), getBlockX(), getBlockZ());
    }

    private void syncData(CompanionMode effective) {
        entityData.set(DATA_MODE, (byte) effective.ordinal());
        entityData.set(DATA_ENERGY_PCT, (byte) energy.percent());
        entityData.set(DATA_SKIN, skin.map(Identifier::toString).orElse(""));
        entityData.set(DATA_HAT, hat.map(Identifier::toString).orElse(""));
        entityData.set(DATA_BOND_LEVEL, (byte) Bond.level(bondPoints));
        entityData.set(DATA_TRAIT, (byte) trait());
        boolean asleep = effective == CompanionMode.SLEEP;
        // Power-down or wake sound on the transition, skipped right after spawning.
        if (asleep != isSleepingCompanion() && tickCount > 20 && level() instanceof ServerLevel sl && !isSilent()) {
            sl.playSound(null, getX(), getY(), getZ(),
                    asleep ? ModSounds.SLEEP_POWERDOWN.get() : ModSounds.WAKE.get(),
                    SoundSource.NEUTRAL, 0.5f, ModSounds.pitch(getRandom()));
        }
        // Charging shows as working while asleep, as GalleryPose.charging() encodes it.
        if (asleep || isSleepingCompanion()) {
            setFlag(FLAG_WORKING, asleep && isCharging());
        }
        setFlag(FLAG_SLEEPING, asleep);
        // Sleep always clears napping.
        if (effective == CompanionMode.SLEEP) {
            setFlag(FLAG_NAPPING, false);
        }
    }

    /** Resolves the type definition when unset or when definitions were reloaded, then applies
     *  chips, capacity, mode, attributes, pending health and cargo size. */
    private void resolveType(ServerLevel sl) {
        // The definition is looked up before the generation check. An unchanged generation with a
        // type already set returns without applying anything.
        CompanionType loaded = CompanionTypes.forServer(sl.getServer()).get(typeId());
        int generation = CompanionTypes.generation();
        if (type != null && generation == typeGeneration) {
            return;
        }
        typeGeneration = generation;
        // A type missing from the loaded definitions falls back to the built-in defaults, so type
        // is never left null after a resolve.
        CompanionType def = loaded != null ? loaded
                : CompanionType.defaults(typeId(), BuiltInRegistries.ENTITY_TYPE.getKey(getType()), locomotion());
        type = def;
        // Sanitize first: capacity, supported modes and every attribute below read activeChips.
        sanitizeChips(sl);
        energy.setCapacity(ChipEffects.capacity(def.energy().capacity(), activeChips));
        // Runs after sanitizing, since losing a chip can take away the mode it unlocked.
        if (!supportsMode(mode)) {
            mode = def.defaultMode();
        }
        double speed = ChipEffects.speedMultiplier(activeChips);
        setBase(Attributes.MAX_HEALTH, def.maxHealth() + ChipEffects.healthBonus(activeChips));
        setBase(Attributes.ARMOR, def.armor() + ChipEffects.armourBonus(activeChips));
        setBase(Attributes.MOVEMENT_SPEED, def.speed() * speed);
        setBase(Attributes.FLYING_SPEED, def.flyingSpeed() * speed * flightFactor);
        setBase(Attributes.ATTACK_DAMAGE, def.attackDamage());
        // Loaded health is applied once MAX_HEALTH is known; -1 means full.
        if (healthPending) {
            healthPending = false;
            // Saved health is capped at the new maximum. For example, 30 saved against a maximum
            // of 20 loads as 20.
            setHealth(pendingHealth == -1f ? getMaxHealth() : Math.min(pendingHealth, getMaxHealth()));
            // The record's alert state, now measured against the real capacity.
            energy.restoreAlertState(NeroCompanionConfig.limits().lowBatteryPercent());
        }
        // Also trims live health when a reload or chip change lowers MAX_HEALTH.
        if (getHealth() > getMaxHealth()) {
            setHealth(getMaxHealth());
        }
        if (modeController != null) {
            // Goals built against the old type or chips are dropped.
            modeController.reset();
        }
        // && binds tighter than ||: this rebuilds when a built container has the wrong size, or
        // when none is built yet but loaded cargo is waiting, so the spill happens now.
        if (cargo != null && cargo.getContainerSize() != cargoSlots() || cargo == null && !storedCargo.isEmpty()) {
            rebuildCargo(cargoSlots());
        }
    }

    private void applyFlightFactor(double factor) {
        // Exact comparison is enough, since the same gravity yields the same factor.
        if (factor == flightFactor) {
            return;
        }
        flightFactor = factor;
        CompanionType def = type;
        if (def != null) {
            setBase(Attributes.FLYING_SPEED, def.flyingSpeed() * ChipEffects.speedMultiplier(activeChips) * factor);
        }
    }

    private void setBase(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    /** Splits the chips into the fitted set and the rejected ones. With the owner online, rejected
     *  chips go back to the owner as items and leave the loadout; otherwise the loadout is kept. */
    private void sanitizeChips(ServerLevel sl) {
        // Rejected chips never reach activeChips, whether or not they can be handed back.
        ChipValidation.Split split = ChipValidation.sanitize(chips, chassis(), ChipRules.forServer(sl.getServer()),
                ChipKinds::byId);
        activeChips = split.kept();
        chipSlots = null;
        if (split.rejected().isEmpty()) {
            return;
        }
        ServerPlayer owner = resolveOwner();
        // With the owner offline the loadout stays whole, so rejected chips survive in the record
        // until the owner is online for a resolve.
        if (owner == null) {
            return;
        }
        List<ChipStack> kept = new ArrayList<>(split.kept());
        for (ChipStack chip : split.rejected()) {
            Item item = ChipKinds.byId(chip.chip()).map(kind -> ModItems.chip(kind, chip.tier())).orElse(null);
            if (item == null) {
                // Unknown chip: nothing to hand back, so it stays in the loadout.
                kept.add(chip);
                continue;
            }
            ItemStack stack = new ItemStack(item);
            // A full inventory falls back to placeItemBackInInventory, which drops what does not
            // fit at the player.
            if (!owner.getInventory().add(stack)) {
                owner.getInventory().placeItemBackInInventory(stack, Prediction.SERVER_ONLY);
            }
        }
        // Only here, with the owner online, do handed-back chips leave the loadout.
        chips = kept;
    }

    public ModeController modeController() {
        if (modeController == null) {
            modeController = new ModeController(this, goalSelector, targetSelector);
        }
        return modeController;
    }

    @Override
    public void aiStep() {
        // The scheduler decides on which ticks the AI steps; gallery displays never step.
        aiSkipped = level() instanceof ServerLevel
                && (galleryDisplay || !CompanionScheduler.stepsAi(throttle.state(), tickCount, getId()));
        if (aiSkipped) {
            // Zeroing the vertical input keeps an input from the last stepped tick from carrying
            // over into a skipped one.
            yya = 0.0f;
        }
        super.aiStep();
    }

    @Override
    protected boolean isImmobile() {
        // A skipped AI tick also makes the mob immobile, so movement input does not drift it.
        return super.isImmobile() || aiSkipped;
    }

    public void startPerch(ServerPlayer owner) {
        setFlag(FLAG_PERCHED, true);
        entityData.set(DATA_OWNER_ENTITY_ID, owner.getId());
        // noPhysics and no gravity keep the perched companion from colliding with or falling off
        // the owner it overlaps.
        noPhysics = true;
        setNoGravity(true);
        getNavigation().stop();
        pinToShoulder();
    }

    /** Leaves the shoulder: lands near the owner when present, else on a safe spot nearby. */
    public void stopPerch() {
        if (!isPerched()) {
            return;
        }
        setFlag(FLAG_PERCHED, false);
        entityData.set(DATA_OWNER_ENTITY_ID, -1);
        noPhysics = false;
        // Fliers go back to no gravity; walkers fall normally again.
        setNoGravity(locomotion() == Locomotion.FLYING);
        // The cooldown starts on every dismount, whatever the reason.
        perchCooldown = PERCH_COOLDOWN;
        ServerPlayer owner = owner();
        if (owner != null && owner.level() == level()) {
            // If no safe spot is found, the companion snaps onto the owner's own position so it is
            // never left on a shoulder it just left.
            if (!relocateNear(owner.blockPosition(), 1)) {
                snapTo(owner.getX(), owner.getY(), owner.getZ(), getYRot(), getXRot());
            }
        } else if (!isSafeSpot(blockPosition())) {
            relocateNear(blockPosition(), 0);
        }
    }

    /** Moves to a safe spot around {@code center}, starting at ring {@code minRing}; false if none. */
    public boolean relocateNear(BlockPos center, int minRing) {
        Optional<BlockPos> spot = SafeSpot.find(center, minRing, 3, 1, this::isSafeSpot);
        spot.ifPresent(pos -> {
            snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, getYRot(), getXRot());
            getNavigation().stop();
            setDeltaMovement(Vec3.ZERO);
        });
        return spot.isPresent();
    }

    /** Whether the companion can stand at {@code pos}: inside the border, above the floor, out of
     *  fluids and fire, not over lava, magma or fire, on solid ground for walkers, and free of
     *  collisions. */
    public boolean isSafeSpot(BlockPos pos) {
        Level level = level();
        // At or below the world's minimum Y is never safe.
        if (!level.getWorldBorder().isWithinBounds(pos) || pos.getY() <= level.getMinY()) {
            return false;
        }
        BlockState at = level.getBlockState(pos);
        if (!at.getFluidState().isEmpty() || at.is(BlockTags.FIRE)) {
            return false;
        }
        BlockPos belowPos = pos.below();
        BlockState below = level.getBlockState(belowPos);
        // Standing over lava, magma, fire or a campfire is refused even when the spot itself is
        // clear.
        if (below.getFluidState().is(FluidTags.LAVA) || below.is(Blocks.MAGMA_BLOCK)
                || below.is(BlockTags.FIRE) || below.is(BlockTags.CAMPFIRES)) {
            return false;
        }
        // Only ground walkers need a sturdy top face below; fliers may hover.
        if (locomotion() == Locomotion.GROUND && !below.isFaceSturdy(level, belowPos, Direction.UP)) {
            return false;
        }
        // The box is moved so its bottom centre sits at the centre of pos, then checked against
        // blocks and entities.
        AABB box = getBoundingBox()
                .move(pos.getX() + 0.5 - getX(), pos.getY() - getY(), pos.getZ() + 0.5 - getZ());
        return level.noCollision(this, box);
    }

    private static CompanionSafety.Hazard hazardOf(DamageSource source) {
        // Checked first, so damage that bypasses invulnerability is never filed under a specific
        // hazard, even when it also carries another tag.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return CompanionSafety.Hazard.OTHER;
        }
        if (source.is(DamageTypeTags.IS_DROWNING)) {
            return CompanionSafety.Hazard.DROWNING;
        }
        if (source.is(DamageTypes.IN_WALL)) {
            return CompanionSafety.Hazard.IN_WALL;
        }
        if (source.is(DamageTypeTags.IS_FALL)) {
            return CompanionSafety.Hazard.FALL;
        }
        if (source.is(DamageTypeTags.IS_FIRE)) {
            return CompanionSafety.Hazard.FIRE;
        }
        if (source.is(DamageTypes.CACTUS) || source.is(DamageTypes.SWEET_BERRY_BUSH)
                || source.is(DamageTypes.STALAGMITE)) {
            return CompanionSafety.Hazard.CONTACT;
        }
        return CompanionSafety.Hazard.OTHER;
    }

    private boolean ignoresDamage(DamageSource source) {
        if (galleryDisplay) {
            return true;
        }
        // Inert companions (broken record) count as sleeping here, alongside throttle sleep and
        // SLEEP mode.
        boolean sleeping = throttle.sleeping() || mode == CompanionMode.SLEEP || brokenRecord != null;
        return CompanionSafety.isImmune(hazardOf(source), sleeping);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (ignoresDamage(source)) {
            return false;
        }
        return super.hurtServer(level, source, amount);
    }

    /**
     * Companions cannot be leashed, ride vehicles or be pushed; position is handled by the mode
     * controller and the perch logic.
     */
    public boolean canBeLeashed() {
        return false;
    }

    protected boolean canRide(Entity vehicle) {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    /** Whether the owner currently cannot carry a perched companion. */
    public static boolean ownerRefusesPerch(@Nullable LivingEntity owner, Level level) {
        // A null, removed or other-level owner, or one that is sneaking, recently hurt, gliding,
        // riding or in bed, ends or blocks a perch.
        return owner == null || owner.isRemoved() || owner.level() != level || owner.isShiftKeyDown()
                || owner.hurtTime > 0 || owner.isFallFlying() || owner.isPassenger() || owner.isSleeping();
    }

    private void pinToShoulder() {
        ServerPlayer owner = owner();
        // Re-checked every tick while perched; any refusal drops the companion off the shoulder at
        // once.
        if (owner == null || ownerRefusesPerch(owner, level())) {
            stopPerch();
            return;
        }
        Vec3 point = shoulderPoint(owner.getX(), owner.getY(), owner.getZ(), owner.yBodyRot, owner.getBbHeight());
        setPos(point.x, point.y, point.z);
        setDeltaMovement(Vec3.ZERO);
        setYRot(owner.yBodyRot);
        yBodyRot = owner.yBodyRot;
        yHeadRot = owner.yHeadRot;
    }

    /** The shoulder position for an owner at the given position, body yaw and height. */
    public static Vec3 shoulderPoint(double x, double y, double z, float bodyYaw, float ownerHeight) {
        // Example: body yaw 0 gives cos 1 and sin 0, so the point is 0.42 off in -X with Z
        // unchanged. An owner 1.8 tall puts it 1.38 above the owner's feet.
        float radians = bodyYaw * Mth.DEG_TO_RAD;
        double side = 0.42;
        return new Vec3(x - Mth.cos(radians) * side, y + ownerHeight - 0.42, z - Mth.sin(radians) * side);
    }

    /** Client side: follows the owner's shoulder, including the previous-tick position for
     *  smooth interpolation. */
    private void clientPerchTick() {
        if (!isPerched()) {
            return;
        }
        int ownerEntityId = entityData.get(DATA_OWNER_ENTITY_ID);
        // A negative id means no owner entity to follow.
        Entity entity = ownerEntityId < 0 ? null : level().getEntity(ownerEntityId);
        if (!(entity instanceof LivingEntity owner)) {
            return;
        }
        Vec3 now = shoulderPoint(owner.getX(), owner.getY(), owner.getZ(), owner.yBodyRot, owner.getBbHeight());
        Vec3 before = shoulderPoint(owner.xOld, owner.yOld, owner.zOld, owner.yBodyRotO, owner.getBbHeight());
        setPos(now.x, now.y, now.z);
        // The previous-tick fields are set to the owner's previous shoulder point, so rendering
        // interpolates along the owner's path instead of jumping.
        xo = before.x;
        yo = before.y;
        zo = before.z;
        xOld = before.x;
        yOld = before.y;
        zOld = before.z;
        setYRot(owner.yBodyRot);
        yRotO = owner.yBodyRotO;
        yBodyRot = owner.yBodyRot;
        yBodyRotO = owner.yBodyRotO;
    }

    /** Owner interactions on the server: salvage return, subclass hook, remote recall, chip
     *  install, petting, and capsule or sneak-empty-hand recall. */
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (!(level() instanceof ServerLevel)) {
            return InteractionResult.PASS;
        }
        // Non-owners, inert companions and gallery displays fall through to vanilla handling.
        if (!isOwnedBy(player) || brokenRecord != null || galleryDisplay) {
            return InteractionResult.PASS;
        }
        // Salvage return is only checked for the main hand.
        if (hand == InteractionHand.MAIN_HAND && Salvage.returnTo(this, player)) {
            return InteractionResult.SUCCESS_SERVER;
        }
        // A subclass result other than PASS ends the interaction before remote, chip and capsule
        // handling.
        InteractionResult custom = onInteractOwner(player, hand);
        if (custom != InteractionResult.PASS) {
            return custom;
        }
        ItemStack held = player.getItemInHand(hand);
        if (held.getItem() instanceof RemoteItem) {
            // Sneak-use with the remote recalls; a plain use is left to the remote.
            if (player.isSecondaryUseActive()) {
                recall(player, null);
                return InteractionResult.SUCCESS_SERVER;
            }
            return InteractionResult.PASS;
        }
        if (held.getItem() instanceof ChipItem chip && player instanceof ServerPlayer sp) {
            Component chipName = held.getHoverName();
            ChipValidation.Result result = insertChip(chip, -1);
            if (result.ok()) {
                // The held chip is used up only when the insert succeeds.
                held.shrink(1);
                sp.sendSystemMessage(Component.translatable("gui.nerocompanion.chip.installed", chipName), true);
            } else {
                sp.sendSystemMessage(ServerActions.reason(this, result), true);
            }
            // Handled on refusal too, so a refused chip is not passed on to other interactions.
            return InteractionResult.SUCCESS_SERVER;
        }
        // Only a blank capsule counts: one holding a companion or a blueprint does not trigger
        // recall.
        boolean emptyCapsule = held.is(ModItems.CAPSULE.get()) && !ModDataComponents.COMPANION.has(held)
                && !ModDataComponents.BLUEPRINT.has(held);
        boolean sneakEmpty = player.isSecondaryUseActive() && held.isEmpty();
        // Petting takes an empty main hand without sneaking, so it never competes with
        // sneak-recall.
        if (held.isEmpty() && !player.isSecondaryUseActive() && hand == InteractionHand.MAIN_HAND) {
            InteractionResult petted = PersonalityHooks.get().onPetted(this, player);
            if (petted != InteractionResult.PASS) {
                return petted;
            }
        }
        if (!emptyCapsule && !sneakEmpty) {
            return InteractionResult.PASS;
        }
        // The held capsule stack itself is filled when it was an empty capsule; sneak-empty passes
        // null and a new capsule is made.
        recall(player, emptyCapsule ? held : null);
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    public Component getDisplayName() {
        Component name = super.getDisplayName();
        // Clients decorate the name with the synced bond level.
        return level().isClientSide() ? BondNameplate.decorate(name, syncedBondLevel()) : name;
    }

    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        // Companions never despawn by distance.
        return false;
    }

    @Override
    public boolean requiresCustomPersistence() {
        return true;
    }

    // ---- death & removal ----

    @Override
    public void die(DamageSource source) {
        // The guards keep the cargo drop and the death record from running twice for the same
        // companion.
        if (level() instanceof ServerLevel && !isRemoved() && !dead) {
            for (ItemStack stack : takeAllCargo()) {
                dropAtSelf(stack);
            }
            // Gallery displays keep no recovery record.
            if (!galleryDisplay) {
                Recovery.died(this);
            }
        }
        super.die(source);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Only the first removal on the server counts, so later calls on a removed entity do
        // nothing here.
        if (level() instanceof ServerLevel && !isRemoved()) {
            onLeaveWorld(reason);
            // A DISCARDED removal that no quiet path (recall, park, stale, erasure) claimed is
            // recorded as a death.
            if (!leavingQuietly && !galleryDisplay
                    && brokenRecord == null
                    && reason == Entity.RemovalReason.DISCARDED) {
                Recovery.died(this);
            }
        }
        // Only destroying removals clear the display; unloading keeps it so the pose can be found
        // again on reload.
        if (reason.shouldDestroy() && galleryDisplay) {
            GalleryDisplays.remove(getUUID());
        }
        // Destruction leaves the index and the HUD board; any other removal (such as unloading)
        // only marks the HUD entry unloaded and keeps the index entry.
        if (reason.shouldDestroy() && companionId != null && level() instanceof ServerLevel sl) {
            CompanionIndex.forServer(sl.getServer()).remove(companionId, getUUID());
            HudBoard.forServer(sl.getServer()).remove(companionId);
        } else if (companionId != null && level() instanceof ServerLevel sl) {
            HudBoard.forServer(sl.getServer()).unloaded(companionId);
        }
        super.remove(reason);
    }

    // ---- persistence ----

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Unreadable saved data is written back verbatim rather than the defaults it loaded into.
        if (brokenRecord != null) {
            // An unreadable record is written back exactly as it was read, never replaced by the
            // defaults the entity holds.
            output.store(RECORD_KEY, CompoundTag.CODEC, brokenRecord);
        } else {
            // Saving calls toRecord, which also assigns a missing id and refreshes jobData.
            output.store(RECORD_KEY, CompanionRecord.CODEC, toRecord());
        }
        // The gallery flag is stored outside the record, so it never becomes part of the
        // companion's record.
        if (galleryDisplay) {
            output.store(GALLERY_KEY, Codec.BOOL, true);
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // With no record key the entity keeps its constructed defaults, and the first evaluation
        // assigns an id.
        input.read(RECORD_KEY, CompoundTag.CODEC).ifPresent(raw -> {
            Optional<CompanionRecord> record = CompanionRecord.tryDecode(raw, reason -> {
                if (BROKEN_WARNED.compareAndSet(false, true)) {
                    NeroCompanionCommon.LOGGER.warn(
                            "[NeroCompanion] a companion's saved data could not be read ({}); it is kept "
                                    + "unchanged and the companion stays asleep", reason);
                }
            });
            if (record.isPresent()) {
                // A readable record clears any earlier broken state before it is applied.
                brokenRecord = null;
                applyRecord(record.get());
            } else {
                // Keep the unreadable payload so it is saved back unchanged.
                brokenRecord = raw.copy();
            }
        });
        // Read after the record. A missing key means not a display.
        galleryDisplay = input.read(GALLERY_KEY, Codec.BOOL).orElse(false);
    }
}
