package za.co.weldedor.nerocompanion.ai.drone;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.authority.OwnerAuthority;
import za.co.weldedor.nerocompanion.chip.ChipEffects;
import za.co.weldedor.nerocompanion.chip.ChipKinds;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.job.CompanionJob;
import za.co.weldedor.nerocompanion.scout.LampModel;

/**
 * The drone's active ambient light — a tick-driven adapter around {@link LampModel}.
 *
 * <p>The drone lights the block it is in while the lamp is installed and it is awake and charged,
 * paying a trickle of energy each second while a light is held.
 *
 * <p><b>Persistence through the job port:</b> the lit spot and every orphaned spot are written to the
 * companion's {@link LampJob#spots()}, and read back once so orphaned lights can be removed later.
 * Placement is checked against {@link OwnerAuthority}.
 */
public final class DroneLamp {

    /** Light level of the placed light block. */
    public static final int LEVEL = 12;

    /** Energy paid per second while a light is held. */
    public static final long DRAIN_PER_SECOND = 5L;

    /** {@code setBlock} flags: send the update to clients, skip neighbour shape updates. */
    public static final int FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;

    /** How often the server tick retries removing orphaned lights. */
    public static final int STALE_RETRY_TICKS = 200;

    private final LampModel<BlockPos> model = new LampModel<>();

    /** Dimension of the spot the model currently has lit. */
    @Nullable private ResourceLocation litDimension;

    /**
     * Orphaned lantern spots still to be removed. Bounded so that, with the lit spot, they fit
     * {@link LampJob#MAX_SPOTS}.
     */
    private final List<LampJob.Spot> stale = new ArrayList<>();

    /**
     * The job's spots are read into the stale list only once per instance.
     */
    private boolean restored;
    /**
     * Set when a payment fails. It keeps the light out until stored energy reaches the cost again.
     */
    private boolean unpaid;

    /** Game time of the next energy payment (once per second). */
    private long nextPayment = Long.MIN_VALUE;

    /**
     * Starting at Long.MIN_VALUE makes the first server tick run the sweep.
     */
    private long nextStaleCheck = Long.MIN_VALUE;

    /** The cached world view and the level and companion it was built for. */
    @Nullable private ServerLevel worldLevel;
    @Nullable private CompanionEntity worldOwner;
    @Nullable private LampModel.World<BlockPos> world;

    /** The light block the lamp lights with. */
    public static BlockState lightState() {
        return Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, LEVEL);
    }

    /** Whether {@code state} is a light block at the lamp's level. */
    public static boolean isLampLight(BlockState state) {
        return state.is(Blocks.LIGHT) && state.getValue(LightBlock.LEVEL) == LEVEL;
    }

    /** Whether a lamp chip is among {@code companion}'s active chips. */
    public static boolean installed(CompanionEntity companion) {
        return ChipEffects.has(companion.activeChips(), ChipKinds.LAMP);
    }

    /** The block currently lit, if any. */
    public java.util.Optional<BlockPos> lit() {
        return model.lit();
    }

    /**
     * Tick the lamp: choose the wanted spot, charge energy, update the model and mirror changes to
     * the job.
     */
    public void tick(CompanionEntity companion) {
        if (!(companion.level() instanceof ServerLevel level)) return;
        restore(companion);
        long now = level.getGameTime();

        CompanionMode mode = companion.effectiveMode();
        boolean offDuty = mode == CompanionMode.SLEEP || companion.isSleepingCompanion()
                || companion.energy().isEmpty();
        BlockPos want = installed(companion) && !offDuty ? companion.blockPosition() : null;

        // Energy: a lit companion pays once a second; a charge it cannot pay puts the light out until
        // enough energy is stored again.
        long cost = ChipEffects.drain(DRAIN_PER_SECOND, companion.activeChips());
        if (want != null && now >= nextPayment) {
            nextPayment = now + 20L;
            // Clearing unpaid only relights the lamp. The model is not lit at this point, so the
            // next charge falls a second later.
            if (unpaid) unpaid = companion.energy().stored() < cost; // recharged enough to relight
            // A charge is taken only while a light is already held, so the first second of a new
            // light is free.
            if (!unpaid && model.lit().isPresent() && !companion.energy().tryPay(cost)) unpaid = true;
        }
        // This comes after the payment check, so an unpaid lamp also retracts an existing light
        // through update.
        if (unpaid) want = null;

        // Persist only when update reports a change, so the job is not rewritten on every tick.
        if (model.update(want, now, world(level, companion))) {
            litDimension = model.lit().isPresent() ? dimensionOf(level) : null;
            persist(companion);
        }
    }

    /**
     * Server-tick maintenance: retract the light while the companion sleeps, and every
     * {@link #STALE_RETRY_TICKS} retry removing orphaned spots.
     */
    public void serverTick(CompanionEntity companion) {
        if (!(companion.level() instanceof ServerLevel level)) return;
        if (model.lit().isPresent() && (companion.effectiveMode() == CompanionMode.SLEEP
                || companion.isSleepingCompanion())) {
            clear(companion);
        }
        if (level.getGameTime() >= nextStaleCheck) {
            // 200 ticks is 10 seconds between sweeps.
            nextStaleCheck = level.getGameTime() + STALE_RETRY_TICKS;
            restore(companion);
            cleanStale(level, companion);
        }
    }

    /**
     * Retract the active light. A light in another dimension than the companion's is not removed
     * here: it joins the stale list so the retry sweep removes it later.
     */
    public void clear(CompanionEntity companion) {
        if (!(companion.level() instanceof ServerLevel level)) return;
        restore(companion);
        boolean changed;
        // The model's world is bound to the current level, so a light in another dimension cannot
        // be removed through it.
        if (litDimension != null && !litDimension.equals(dimensionOf(level))) {
            model.lit().ifPresent(pos -> addStale(new LampJob.Spot(litDimension, pos)));
            // remember(null) makes the model forget the spot without touching any block.
            model.remember(null);
            changed = true;
        } else {
            changed = model.clear(world(level, companion));
        }
        litDimension = null;
        if (changed) persist(companion);
    }

    // ---- Job persistence ----

    /** Add the persisted spots to the stale list once. */
    private void restore(CompanionEntity companion) {
        if (restored) return;
        restored = true;
        if (companion.job() instanceof LampJob job) {
            for (LampJob.Spot spot : job.spots()) addStale(spot);
        }
    }

    /** Track an orphaned spot once, leaving room in the job for the lit spot. */
    private void addStale(LampJob.Spot spot) {
        // With MAX_SPOTS = 3, at most 2 stale spots are kept, leaving index 0 for the lit one.
        // Further spots are not tracked.
        if (!stale.contains(spot) && stale.size() < LampJob.MAX_SPOTS - 1) stale.add(spot);
    }

    /**
     * Remove orphaned lights in loaded chunks and forget their spots; spots whose dimension is gone
     * are forgotten too. Spots in unloaded chunks wait for a later pass.
     */
    private void cleanStale(ServerLevel current, CompanionEntity companion) {
        if (stale.isEmpty()) return;
        boolean changed = false;
        // Iterate over a copy because spots are removed inside the loop.
        for (LampJob.Spot spot : List.copyOf(stale)) {
            ServerLevel level = current.getServer().getLevel(
                    ResourceKey.create(Registries.DIMENSION, spot.dimension()));
            if (level == null) {
                stale.remove(spot);
                changed = true;
            } else if (level.isLoaded(spot.pos())) {
                // Only a light block of level LEVEL is cleared. Anything placed there since is
                // left alone, but the spot is forgotten.
                if (isLampLight(level.getBlockState(spot.pos()))) {
                    level.setBlock(spot.pos(), Blocks.AIR.defaultBlockState(), FLAGS);
                }
                stale.remove(spot);
                changed = true;
            }
        }
        if (changed) persist(companion);
    }

    /**
     * Write the spot list (lit spot first) to the job. A companion on another job keeps that job
     * untouched.
     */
    private void persist(CompanionEntity companion) {
        CompanionJob current = companion.job();
        // Only an empty job or a LampJob is overwritten.
        if (!current.isNone() && !(current instanceof LampJob)) return;
        List<LampJob.Spot> spots = new ArrayList<>(stale);
        // The lit spot goes first so the LampJob constructor's truncation never drops it.
        if (litDimension != null) model.lit().ifPresent(pos -> spots.add(0, new LampJob.Spot(litDimension, pos)));
        // An empty list clears the job instead of storing an empty LampJob.
        companion.setJob(spots.isEmpty() ? null : new LampJob(spots));
    }

    private static ResourceLocation dimensionOf(Level level) {
        return level.dimension().location();
    }

    /** The cached {@link LampModel.World} view over this level and companion (rebuilt on change). */
    private LampModel.World<BlockPos> world(ServerLevel level, CompanionEntity companion) {
        LampModel.World<BlockPos> current = world;
        // Reference comparison; the view captures level and companion, so it is rebuilt when
        // either changes.
        if (current != null && worldLevel == level && worldOwner == companion) return current;
        worldLevel = level;
        worldOwner = companion;
        current = new LampModel.World<>() {
            @Override
            public boolean isLoaded(BlockPos pos) {
                return level.isLoaded(pos);
            }

            @Override
            public boolean isAir(BlockPos pos) {
                return level.getBlockState(pos).isAir();
            }

            @Override
            public boolean isOurLight(BlockPos pos) {
                return DroneLamp.isLampLight(level.getBlockState(pos));
            }

            @Override
            public boolean mayPlace(BlockPos pos) {
                return OwnerAuthority.mayPlace(companion, level, pos, lightState()).allowed();
            }

            @Override
            public boolean place(BlockPos pos) {
                return level.setBlock(pos, lightState(), FLAGS);
            }

            @Override
            public void remove(BlockPos pos) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), FLAGS);
            }

            @Override
            public int distance(BlockPos a, BlockPos b) {
                // Chebyshev distance: from (0,0,0) to (3,1,-2) it is 3.
                return Math.max(Math.abs(a.getX() - b.getX()), Math.max(
                        Math.abs(a.getY() - b.getY()), Math.abs(a.getZ() - b.getZ())));
            }

            @Override
            public void orphan(BlockPos pos) {
                // Spots the model gives up are tracked as stale in this view's dimension, for the
                // retry sweep to remove.
                DroneLamp.this.addStale(new LampJob.Spot(DroneLamp.dimensionOf(level), pos));
            }
        };
        world = current;
        return current;
    }
}
