package za.co.weldedor.nerocompanion.ai.pet;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.charge.ChargingPadBlock;
import za.co.weldedor.nerocompanion.charge.CompanionBayBlock;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.entity.HomePos;
import za.co.weldedor.nerocompanion.entity.type.CompanionType;

/**
 * A pet's nap — a goal that walks the pet to a rest spot and lets it curl up there until the nap
 * conditions no longer hold.
 * <p>
 * Where it rests is resolved by {@link #napSpot()} and classified through {@link NapSpots}:
 * <ol>
 *   <li>its own intact <b>charging pad</b> (home) — rested on the block above it;</li>
 *   <li>the <b>pad it last napped on</b>, if its home is not a usable pad — rested on the block above it;</li>
 *   <li>beside its <b>companion bay</b> home, on the first safe tile next to the bay.</li>
 * </ol>
 * It naps whenever the owner is asleep, and otherwise only under {@link CompanionMode#STAY STAY} when the spot
 * is near its {@link CompanionEntity#stayAnchor() anchor}.
 */
public class PetNapGoal extends Goal {

    /**
     * Ticks between spot resolutions, both before starting and while napping.
     */
    public static final int CHECK_INTERVAL = 40;
    public static final double RANGE = 24.0D;
    private static final double STAY_NEAR_SPOT = 2.5D;

    private final CompanionEntity pet;
    private int nextCheck;
    private int nextRecheck;
    private int nextPath;
    private boolean resting;
    /** the rest spot this visit (going/in rest is tracked by {@link #resting}), null when none. */
    @Nullable private Spot spot;

    /** A resolved nap: where to stand and, when the rest rides a charging pad, that pad. */
    record Spot(BlockPos restAt, @Nullable BlockPos pad) {
        /** Walk target: the centre of {@code restAt}'s floor. */
        Vec3 centre() { return new Vec3(restAt.getX() + 0.5D, restAt.getY(), restAt.getZ() + 0.5D); }
        /** True once the pet has arrived: on its rest tile, or on the pad itself. */
        boolean reached(BlockPos feet) {
            // Standing on the pad's own position also counts as arrived, not only the tile above
            // it.
            return feet.equals(restAt) || (pad != null && feet.equals(pad));
        }
        /** The charging pad riding this rest, or null for a ground rest. */
        public @Nullable BlockPos pad() { return pad; }
    }

    public PetNapGoal(CompanionEntity pet, CompanionType type) {
        this.pet = pet;
        // Jump is claimed as well, so the pet can climb onto a pad.
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    /** True while {@code at} holds a block of {@code block}'s type on a loaded chunk, within {@link #RANGE} of the pet. */
    private boolean usable(@Nullable HomePos at, Class<?> block) {
        Level level = pet.level();
        // A pos in another level or an unloaded chunk is unusable, and the block state is never
        // read for it.
        if (at == null || !at.isIn(level) || !level.isLoaded(at.pos())) return false;
        if (!block.isInstance(level.getBlockState(at.pos()).getBlock())) return false;
        BlockPos p = at.pos();
        // Measured to the centre of the block's top face; RANGE 24 is 576 squared.
        return pet.distanceToSqr(p.getX() + 0.5D, p.getY() + 1.0D, p.getZ() + 0.5D) <= RANGE * RANGE;
    }

    /** Resolves the current rest spot (see the class doc), or {@code null} when there is none. */
    private @Nullable Spot napSpot() {
        HomePos home = pet.home().orElse(null);
        // Only pets implementing NapPadMemory have a last pad; for others it is null.
        HomePos lastPad = pet instanceof NapPadMemory memory ? memory.lastNapPad().orElse(null) : null;
        // Each later option is only tested when the earlier ones are not usable.
        boolean homeIsPad = usable(home, ChargingPadBlock.class);
        // Short-circuiting keeps a later option's world checks from running once an earlier one
        // holds.
        boolean lastPadUsable = !homeIsPad && usable(lastPad, ChargingPadBlock.class);
        boolean homeIsBay = !homeIsPad && !lastPadUsable && usable(home, CompanionBayBlock.class);
        return switch (NapSpots.choose(homeIsPad, lastPadUsable, homeIsBay)) {
            // usable already rejects a null home, so this guard only satisfies nullness.
            case HOME_PAD -> home == null ? null : new Spot(home.pos().above(), home.pos());
            case LAST_PAD -> lastPad == null ? null : new Spot(lastPad.pos().above(), lastPad.pos());
            case BESIDE_BAY -> {
                if (home == null) yield null;
                // Ground rest beside a bay: a free tile there, never the bay itself (see NapSpots).
                BlockPos bay = home.pos();
                int side = NapSpots.firstFree(i -> pet.isSafeSpot(bay.offset(
                        NapSpots.BESIDE[i][0], NapSpots.BESIDE[i][1], NapSpots.BESIDE[i][2])));
                yield side < 0 ? null : new Spot(bay.offset(
                        NapSpots.BESIDE[side][0], NapSpots.BESIDE[side][1], NapSpots.BESIDE[side][2]), null);
            }
            case NONE -> null;
        };
    }

    /** Whether the pet would nap at {@code at}: whenever the owner sleeps; otherwise only under STAY near its anchor. */
    private boolean wantsNap(Spot at) {
        ServerPlayer owner = pet.owner();
        if (owner == null) return false;
        if (owner.isSleeping()) return true;
        // Under STAY the spot's centre must lie within 2.5 blocks of the anchor, 6.25 squared.
        return pet.mode() == CompanionMode.STAY
                && pet.stayAnchor().distanceToSqr(at.centre()) <= STAY_NEAR_SPOT * STAY_NEAR_SPOT;
    }

    @Override
    public boolean canUse() {
        // Working or perched pets never start a nap; the throttle applies before any world lookup.
        if (pet.tickCount < nextCheck || pet.isPerched() || pet.isWorking()) return false;
        nextCheck = pet.tickCount + CHECK_INTERVAL;
        Spot at = napSpot();
        if (at == null || !wantsNap(at)) return false;
        // Wants to nap, with an eligible rest.
        spot = at;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        if (pet.isPerched() || pet.isWorking() || spot == null) return false;
        // Between rechecks the nap continues without resolving the spot again.
        if (pet.tickCount < nextRecheck) return true;
        nextRecheck = pet.tickCount + CHECK_INTERVAL;
        Spot at = napSpot();
        if (at == null || !wantsNap(at)) return false;
        // Record equality compares both restAt and pad.
        if (!at.equals(spot)) {
            // Rest moved (home/pad changed mid-nap): walk to the new spot fresh.
            spot = at;
            resting = false;
            // Napping is cleared so the pet walks to the new spot instead of dozing.
            pet.setNapping(false);
        }
        return true;
    }

    @Override
    public void start() {
        resting = false;
        nextPath = 0;
        // canUse has just resolved the spot, so the first recheck waits a full interval.
        nextRecheck = pet.tickCount + CHECK_INTERVAL;
    }

    @Override
    public void stop() {
        resting = false;
        spot = null;
        pet.setNapping(false);
        pet.getNavigation().stop();
    }

    /** True once the pet has arrived at its rest spot and is dozing (stationary); false while still walking there. */
    public boolean resting() { return resting; }

    @Override
    public void tick() {
        Spot at = spot;
        if (at == null) return;
        if (resting) {
            // Stopping every tick keeps the pet stationary while it dozes.
            pet.getNavigation().stop(); // dozing in place
            return;
        }
        if (at.reached(pet.blockPosition())) {
            resting = true;
            pet.setNapping(true);
            pet.getNavigation().stop();
        } else if (pet.getNavigation().isDone() && --nextPath <= 0) {
            nextPath = 20; // re-path toward the spot if the nav stalled short of it
            Vec3 c = at.centre();
            pet.getNavigation().moveTo(c.x, c.y, c.z, 1.0D);
        }
    }
}
