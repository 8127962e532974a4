package za.co.weldedor.nerocompanion.ai.drone;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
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
 * Drone lighting: while a lamp chip is installed and the drone has energy, it keeps a light block at its
 * position, paying for it once per second. Spots it could not clean up are kept in the drone's job and
 * retried until their chunk loads.
 */
public final class DroneLamp {
    /** Light level of the placed block. */
    public static final int LEVEL = 12;
    /** Energy per second while lit. */
    public static final long DRAIN_PER_SECOND = 5;
    /** Block update flags: notify clients, skip neighbour shape updates. */
    public static final int FLAGS = 18;
    /**
     * 200 ticks is 10 seconds at 20 ticks per second.
     */
    public static final int STALE_RETRY_TICKS = 200;

    /** The model decides where the light goes; this class supplies the world adapter. */
    private final LampModel<BlockPos> model = new LampModel<>();
    /** Which dimension the held spot lives in — the model is dimensionless, callers are not. */
    @Nullable private Identifier litDimension;
    /** Lights we failed to remove — reloaded from the drone's job, retried until their chunk loads. */
    private final java.util.List<LampJob.Spot> stale = new java.util.ArrayList<>();
    /**
     * Guards restore() so saved spots are reloaded only once per instance.
     */
    private boolean restored;
    private boolean unpaid;
    /**
     * Long.MIN_VALUE makes the first bill and the first stale sweep happen at once.
     */
    private long nextPayment = Long.MIN_VALUE;
    private long nextStaleCheck = Long.MIN_VALUE;
    // Cached world adapter and what it was built for.
    @Nullable private ServerLevel worldLevel;
    @Nullable private CompanionEntity worldOwner;
    @Nullable private LampModel.World<BlockPos> world;

    /**
     * A light block at LEVEL 12 is what marks a block as the lamp's. A light block at any other
     * level is never removed.
     */
    public static BlockState lightState() {
        return Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, LEVEL);
    }

    public static boolean isLampLight(BlockState state) {
        return state.is(Blocks.LIGHT) && state.getValue(LightBlock.LEVEL) == LEVEL;
    }

    public static boolean installed(CompanionEntity companion) {
        return ChipEffects.has(companion.activeChips(), ChipKinds.LAMP);
    }

    public Optional<BlockPos> lit() {
        return this.model.lit();
    }

    /** Called every tick from the goal while it runs: pay, place, move the light. */
    public void tick(CompanionEntity companion) {
        if (!(companion.level() instanceof ServerLevel level)) return;
        this.restore(companion);
        long now = level.getGameTime();
        CompanionMode mode = companion.effectiveMode();
        BlockPos want = null;
        // Only sleep, or an empty energy store, turns the lamp out.
        if (installed(companion) && mode != CompanionMode.SLEEP
                && !companion.isSleepingCompanion() && !companion.energy().isEmpty()) {
            want = companion.blockPosition();
        }
        long cost = ChipEffects.drain(DRAIN_PER_SECOND, companion.activeChips());
        // Bill once per second.
        if (want != null && now >= this.nextPayment) {
            // 20 ticks, one second.
            this.nextPayment = now + 20;
            // "Unpaid" clears once there is enough stored to pay with again.
            if (this.unpaid) this.unpaid = companion.energy().stored() < cost;
            // Payment is taken only while a light is held. The second in which the light is first
            // placed isn't billed.
            if (!this.unpaid && this.model.lit().isPresent() && !companion.energy().tryPay(cost)) {
                this.unpaid = true;
            }
        }
        // While unpaid, the model is asked for no light, so any held light is removed.
        if (this.unpaid) want = null;
        if (this.model.update(want, now, this.world(level, companion))) {
            // The dimension is recorded only while lit, so clear() can tell whether the held spot
            // is in this level.
            this.litDimension = this.model.lit().isPresent() ? dimensionOf(level) : null;
            this.persist(companion);
        }
    }

    /** Turns the light out when sleeping and periodically retries stale removals. */
    public void serverTick(CompanionEntity companion) {
        if (!(companion.level() instanceof ServerLevel level)) return;
        // Runs outside the goal, so sleep turns the light out even if the goal doesn't stop.
        if (this.model.lit().isPresent()
                && (companion.effectiveMode() == CompanionMode.SLEEP || companion.isSleepingCompanion())) {
            this.clear(companion);
        }
        if (level.getGameTime() >= this.nextStaleCheck) {
            this.nextStaleCheck = level.getGameTime() + STALE_RETRY_TICKS;
            this.restore(companion);
            this.cleanStale(level, companion);
        }
    }

    /** Removes the current light where possible; a light in another dimension is kept as a stale spot
     *  to clean later. Called from the goal's {@code stop()}. */
    public void clear(CompanionEntity companion) {
        if (!(companion.level() instanceof ServerLevel level)) return;
        this.restore(companion);
        boolean changed;
        // The held spot is in a different dimension from the one the drone is in now.
        if (this.litDimension != null && !this.litDimension.equals(dimensionOf(level))) {
            // Can't reach another dimension from here: remember the spot instead of forgetting it.
            this.model.lit().ifPresent(pos -> this.addStale(new LampJob.Spot(this.litDimension, pos)));
            this.model.remember(null);
            changed = true;
        } else {
            changed = this.model.clear(this.world(level, companion));
        }
        this.litDimension = null;
        if (changed) this.persist(companion);
    }

    /** Once per instance: reload the spots saved in the drone's job as stale, so a reloaded drone
     *  still cleans up lights it placed before. */
    private void restore(CompanionEntity companion) {
        if (this.restored) return;
        this.restored = true;
        if (companion.job() instanceof LampJob job) {
            for (LampJob.Spot spot : job.spots()) this.addStale(spot);
        }
    }

    private void addStale(LampJob.Spot spot) {
        if (this.stale.contains(spot)) return;
        // Stale spots are capped at MAX_SPOTS - 1 = 2, leaving room for the lit spot in persist().
        // Further spots are dropped, and duplicates are ignored.
        if (this.stale.size() < LampJob.MAX_SPOTS - 1) this.stale.add(spot);
    }

    /** Sweep the failed removals whose chunk has loaded. */
    private void cleanStale(ServerLevel level, CompanionEntity companion) {
        if (this.stale.isEmpty()) return;
        boolean changed = false;
        // Iterates over a copy because spots are removed during the loop.
        for (LampJob.Spot spot : java.util.List.copyOf(this.stale)) {
            ServerLevel target = level.getServer().getLevel(
                ResourceKey.create(Registries.DIMENSION, spot.dimension()));
            if (target == null) {
                this.stale.remove(spot); // dimension no longer exists — nothing left to clean
                changed = true;
            } else if (target.isLoaded(spot.pos())) {
                // Only a block that is still the lamp's light is replaced with air. Anything
                // placed there since is left alone.
                if (isLampLight(target.getBlockState(spot.pos()))) {
                    target.setBlock(spot.pos(), Blocks.AIR.defaultBlockState(), FLAGS);
                }
                // Dropped once its chunk has loaded, whether or not a light was still there.
                this.stale.remove(spot);
                changed = true;
            } // else: not loaded yet — keep the spot for the next sweep
        }
        if (changed) this.persist(companion);
    }

    /** Stores our state as the drone's job — unless the drone holds some other job, which is left alone.
     *
     *  <p>Size: one lit spot plus up to two stale ones, within {@link LampJob#MAX_SPOTS}. */
    private void persist(CompanionEntity companion) {
        CompanionJob current = companion.job();
        // Any other job is never overwritten.
        if (!current.isNone() && !(current instanceof LampJob)) return;
        List<LampJob.Spot> spots = new java.util.ArrayList<>(this.stale);
        if (this.litDimension != null) {
            // The lit spot goes first, so LampJob's truncation to MAX_SPOTS can't drop it.
            this.model.lit().ifPresent(pos -> spots.add(0, new LampJob.Spot(this.litDimension, pos)));
        }
        // A null job means nothing is left to clean.
        companion.setJob(spots.isEmpty() ? null : new LampJob(spots));
    }

    private static Identifier dimensionOf(Level level) {
        return level.dimension().identifier();
    }

    /** Cached by reference equality — rebuilt only when the level or companion changes. */
    private LampModel.World<BlockPos> world(ServerLevel level, CompanionEntity companion) {
        LampModel.World<BlockPos> current = this.world;
        // Reference comparison. A new level or companion object rebuilds the adapter.
        if (current != null && this.worldLevel == level && this.worldOwner == companion) return current;
        this.worldLevel = level;
        this.worldOwner = companion;
        return this.world = new LampModel.World<>() {
            @Override public boolean isLoaded(BlockPos pos) { return level.isLoaded(pos); }
            @Override public boolean isAir(BlockPos pos) {
                return level.getBlockState(pos).isAir();
            }
            @Override public boolean isOurLight(BlockPos pos) {
                return DroneLamp.isLampLight(level.getBlockState(pos));
            }
            @Override public boolean mayPlace(BlockPos pos) {
                return OwnerAuthority.mayPlace(companion, level, pos, lightState()).allowed();
            }
            @Override public boolean place(BlockPos pos) {
                return level.setBlock(pos, lightState(), FLAGS);
            }
            @Override public void remove(BlockPos pos) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), FLAGS);
            }
            @Override public int distance(BlockPos a, BlockPos b) {
                // Chebyshev distance: from (0,0,0) to (3,1,-2) it is 3.
                return Math.max(Math.abs(a.getX() - b.getX()),
                    Math.max(Math.abs(a.getY() - b.getY()), Math.abs(a.getZ() - b.getZ())));
            }
            @Override public void orphan(BlockPos pos) {
                // Spots handed back through this callback are stored as stale, tagged with the
                // current level's dimension.
                DroneLamp.this.addStale(new LampJob.Spot(dimensionOf(level), pos));
            }
        };
    }
}
