package za.co.weldedor.nerocompanion.ai.mining;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import za.co.weldedor.nerocompanion.authority.Decision;
import za.co.weldedor.nerocompanion.authority.OwnerAuthority;
import za.co.weldedor.nerocompanion.carry.CargoOps;
import za.co.weldedor.nerocompanion.carry.DepositRules;
import za.co.weldedor.nerocompanion.config.NeroCompanionConfig;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.entity.HomePos;
import za.co.weldedor.nerocompanion.entity.type.CompanionType;
import za.co.weldedor.nerocompanion.entity.types.CarryBotEntity;
import za.co.weldedor.nerocompanion.entity.types.MiningBotEntity;
import za.co.weldedor.nerocompanion.mining.Backoff;
import za.co.weldedor.nerocompanion.mining.Drill;
import za.co.weldedor.nerocompanion.mining.DropRouter;
import za.co.weldedor.nerocompanion.mining.MineArea;
import za.co.weldedor.nerocompanion.mining.MineJob;
import za.co.weldedor.nerocompanion.mining.MineRules;
import za.co.weldedor.nerocompanion.mining.StuckTracker;
import za.co.weldedor.nerocompanion.progression.CompanionProgress;

/**
 * The Mining Bot's side of a {@link MineJob}: walk to each block of the area, strike it,
 * pocket the drops, and - when cargo fills - walk the load to a place that can hold it
 * before going back for more. A Carry Bot near the drill takes drops directly.
 */
public class MineJobGoal extends Goal {

    /**
     * Ticks between target scans and unload-stage picks. canUse, scan and unload share
     * nextScanTick, so a scan in one path delays the others.
     */
    private static final int SCAN_INTERVAL = 10;
    /**
     * Path requests are reissued this often, scaled by adjustedTickDelay, and the stuck tracker is
     * only consulted on those ticks.
     */
    private static final int REPATH_INTERVAL = 10;
    /** Start striking within this distance of the block centre. */
    private static final double BREAK_REACH = 3.5;
    /** A Carry Bot within this takes the cargo without the drill walking. */
    private static final double HANDOFF_RANGE = 4.0;
    /** How far the drill will go to unload into a Carry Bot. */
    private static final double UNLOAD_CARRY_RANGE = 24.0;
    /** Reach for the bound container and owner as unload points. */
    private static final double UNLOAD_RANGE = 48.0;
    /** Progress is credited once per this many blocks mined. */
    private static final int BATCH = 16;

    private final CompanionEntity companion;
    private final Backoff backoff = new Backoff();
    private final StuckTracker stuck = new StuckTracker();

    /**
     * target, targetState and targetArea are set together in beginBlock and cleared together in
     * dropTarget. A null target means the next tick scans.
     */
    private BlockPos target;
    private BlockState targetState;
    /** The area the target was found in; a rebind mid-break abandons it. */
    private MineArea targetArea;
    /**
     * breakElapsed counts strike ticks toward breakTotal and restarts at zero for each new target.
     */
    private int breakTotal;
    private int breakElapsed;
    private int repathIn;
    private int nextScanTick;
    /** True once the job is idle (paused, stopped, out of energy); cleared by start(). */
    private boolean idle;
    /** Set once the owner-too-far message has been sent; cleared when back in range. */
    private boolean farWarned;
    private Vec3 lastPos = Vec3.ZERO;
    /**
     * The stage being walked to. While it is present, tick unloads instead of mining.
     */
    private Optional<DropRouter.Stage> unloading = Optional.empty();

    public MineJobGoal(CompanionEntity companion, CompanionType type) {
        this.companion = companion;
        // Claims movement and looking so other goals don't steer the drill while it works.
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    private Optional<MineJob> job() {
        return companion.job() instanceof MineJob job ? Optional.of(job) : Optional.empty();
    }

    /**
     * An owner who is missing or in another level counts as infinitely far, so this is false.
     */
    private boolean ownerInRange() {
        ServerPlayer owner = companion.owner();
        boolean here = owner != null && owner.level() == companion.level();
        return MineRules.ownerInRange(here, here ? companion.distanceToSqr(owner) : Double.MAX_VALUE,
                NeroCompanionConfig.limits().sleepDistance());
    }

    @Override
    public boolean canUse() {
        if (!(companion instanceof MiningBotEntity)
                || !(companion.level() instanceof ServerLevel)
                || companion.isPerched() || companion.tickCount < nextScanTick) {
            return false;
        }
        // The throttle is set before the job checks, so a failed attempt also waits SCAN_INTERVAL
        // ticks.
        nextScanTick = companion.tickCount + SCAN_INTERVAL;
        Optional<MineJob> job = job();
        if (job.isEmpty()
                || !job.get().dimension().equals(companion.level().dimension().identifier())
                || companion.energy().stored() < 120L) {
            return false;
        }
        if (!ownerInRange()) {
            // farWarned sends the pause message once per absence. Only a later successful canUse
            // resets it.
            if (!farWarned && companion.owner() != null) {
                farWarned = true;
                CargoOps.tell(companion, "message.nerocompanion.mine.paused",
                        companion.getDisplayName(),
                        Component.translatable("authority.nerocompanion.owner_far"));
            }
            return false;
        }
        farWarned = false;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        // idle is how tick, scan, work and leaveMine end the goal. start() clears it.
        return !idle && job().isPresent() && !companion.isPerched() && ownerInRange();
    }

    @Override
    public void start() {
        idle = false;
        // A restart always rescans: any target or unload left from a previous run is discarded.
        dropTarget();
        unloading = Optional.empty();
        companion.setWorking(true);
    }

    @Override
    public void stop() {
        dropTarget();
        unloading = Optional.empty();
        companion.getNavigation().stop();
        companion.setWorking(false);
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        if (!(companion.level() instanceof ServerLevel level) || job().isEmpty()) {
            idle = true; // no job or not on the server: let the goal end
            return;
        }
        MineJob job = job().get();
        // A rebound area invalidates where we were heading.
        if (target != null && !job.area().equals(targetArea)) {
            dropTarget();
        }
        SimpleContainer cargo = companion.cargo();
        // A full hold, or an unload already under way, takes precedence over mining.
        if (unloading.isPresent() || !CargoOps.hasFreeSlot(cargo)) {
            unload(level, cargo);
            return;
        }
        if (target == null) {
            if (companion.tickCount < nextScanTick) {
                return;
            }
            nextScanTick = companion.tickCount + SCAN_INTERVAL;
            scan(level);
        } else {
            work(level);
        }
    }

    /** Forget the current target and cancel any crack progress on it. */
    private void dropTarget() {
        target = null;
        targetState = null;
        targetArea = null;
        if (companion instanceof MiningBotEntity miner) {
            // Only a MiningBotEntity shows crack progress, so only it has any to clear.
            miner.clearCrack();
        }
    }

    /** Scan from the cursor and take the first block that warrants a swing. */
    private void scan(ServerLevel level) {
        MineJob job = job().orElseThrow();
        boolean filter = Drill.oreFilter(companion.chips());
        MineRules.Step step = MineRules.scan(job,
                pos -> Drill.survey(level, pos, filter),
                pos -> OwnerAuthority.mayBreak(companion, level, pos),
                256);
        // Every kind except DONE and STOP stores the advanced job. Those two clear the job and
        // leave the mine.
        switch (step.kind()) {
            case TARGET -> {
                companion.setJob(step.job());
                beginBlock(level, step.job());
            }
            case CONTINUE -> companion.setJob(step.job());
            case DONE -> finish(step.job());
            case PAUSE -> {
                companion.setJob(step.job());
                idle = true; // start() picks the job back up
            }
            case STOP -> abort(step.reasonKey());
        }
    }

    private void beginBlock(ServerLevel level, MineJob job) {
        BlockPos pos = job.current();
        target = pos.immutable();
        // The state is snapshotted here. work compares against it every tick and passes the target
        // if it changes.
        targetState = level.getBlockState(pos);
        targetArea = job.area();
        // Break time is computed once, from this state and the chips at this moment.
        breakTotal = Drill.breakTicks(level, pos, targetState, companion.chips());
        breakElapsed = 0;
        repathIn = 0; // first work tick walks immediately
        stuck.reset();
        lastPos = companion.position();
    }

    /** One tick of approaching or striking the target. */
    private void work(ServerLevel level) {
        BlockPos pos = target;
        Vec3 centre = Vec3.atCenterOf(pos);
        companion.getLookControl().setLookAt(centre.x, centre.y, centre.z);
        // Reach is measured from the eyes to the block centre. Unloading measures from the feet
        // instead.
        double distance = companion.getEyePosition().distanceTo(centre);
        if (distance > BREAK_REACH) {
            if (--repathIn <= 0) {
                repathIn = adjustedTickDelay(REPATH_INTERVAL);
                boolean path = companion.getNavigation().moveTo(
                        pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 1.0);
                Vec3 now = companion.position();
                // stuck.check weighs whether a path was found, the remaining distance and the
                // movement since the last repath.
                boolean unreachable = stuck.check(path, distance, now.distanceTo(lastPos));
                lastPos = now;
                if (unreachable) {
                    unreachableTarget();
                }
            }
            return;
        }
        // Navigation stops so the drill doesn't walk past the block while striking it.
        companion.getNavigation().stop();
        BlockState state = level.getBlockState(pos);
        if (!state.equals(targetState)) {
            passTarget(); // the block changed since it was targeted
            return;
        }
        // Only ticks in reach with an unchanged state count. Stepping out of reach keeps
        // breakElapsed, because only beginBlock resets it.
        breakElapsed++;
        MiningBotEntity miner = (MiningBotEntity) companion;
        if (breakElapsed < breakTotal) {
            miner.showCrack(pos, MineRules.crackStage(breakElapsed, breakTotal));
            return;
        }
        miner.clearCrack();
        // Checked at the moment the block goes: a claim can appear while we chip.
        Decision decision = OwnerAuthority.mayBreak(companion, level, pos);
        switch (MineRules.react(decision)) {
            case SKIP -> skipTarget();
            case PAUSE -> {
                dropTarget();
                idle = true;
            }
            case STOP -> abort(decision.reasonKey());
            case BREAK -> breakBlock(level, pos, state);
        }
    }

    /**
     * A target we can't walk to. Skip it; once the stuck tracker calls the drill
     * unreachable, tell the owner and leave the mine.
     */
    private void unreachableTarget() {
        if (stuck.unreachable()) {
            dropTarget();
            CargoOps.tell(companion, "message.nerocompanion.mine.cant_reach", companion.getDisplayName());
            leaveMine(false);
        } else {
            skipTarget();
        }
    }

    /** Pay the energy, break the block and route its drops. */
    private void breakBlock(ServerLevel level, BlockPos pos, BlockState state) {
        // Energy is paid only when the block actually goes. If it is short, the goal idles with
        // the block intact and the job unchanged.
        if (!companion.energy().tryPay(120L)) {
            dropTarget();
            idle = true;
            return;
        }
        ItemStack tool = Drill.toolFor(state);
        // Drops are computed before destroyBlock, while the state and block entity still exist.
        // destroyBlock is told not to drop, so they are routed here instead.
        List<ItemStack> drops = Block.getDrops(state, level, pos, level.getBlockEntity(pos), companion, tool);
        level.destroyBlock(pos, false, companion);
        // Still run for the break's other side effects, using the same tool as the drops.
        state.spawnAfterBreak(level, pos, tool, true);
        // One snapshot serves every drop of this block, so each sink's availability is asked at
        // most once per break.
        Map<DropRouter.Stage, DropRouter.Sink<ItemStack>> sinks = sinks(level);
        for (ItemStack drop : drops) {
            // A copy is routed so sinks never alter the getDrops list. Anything no sink takes
            // lands at the drill's feet.
            ItemStack left = DropRouter.route(drop.copy(), sinks, ItemStack::isEmpty);
            if (!left.isEmpty()) {
                Block.popResource(level, companion.blockPosition(), left);
            }
        }
        stuck.reached();
        MineJob next = job().orElseThrow().broke();
        // The job must advance before dropTarget, which only clears local state.
        companion.setJob(next);
        dropTarget();
        // Credit progress once per batch rather than per block.
        if (next.mined() % BATCH == 0) {
            // Credits fall on the 16th, 32nd and 48th block, and so on. finish() adds one more
            // credit at the end whatever the count.
            companion.jobDone(CompanionProgress.Work.MINE);
        }
    }

    /** Skip the current target and move on. */
    private void skipTarget() {
        job().ifPresent(job -> companion.setJob(job.skip()));
        dropTarget();
    }

    /** Move past a target that changed before it was broken, via {@link MineJob#pass()}. */
    private void passTarget() {
        job().ifPresent(job -> companion.setJob(job.pass()));
        dropTarget();
    }

    private void finish(MineJob job) {
        // Clearing the job makes canContinueToUse fail on the next check.
        companion.setJob(null);
        companion.jobDone(CompanionProgress.Work.MINE);
        CargoOps.tell(companion, "message.nerocompanion.mine.done",
                companion.getDisplayName(), job.mined(), job.skipped());
        leaveMine(true);
    }

    private void abort(String reasonKey) {
        companion.setJob(null);
        CargoOps.tell(companion, "message.nerocompanion.mine.stopped",
                companion.getDisplayName(), Component.translatable(reasonKey));
        leaveMine(true);
    }

    /**
     * The drill is out of work: go idle and switch back to following. When climbing out,
     * it relocates near the owner if there is no path or it is well below and away.
     */
    private void leaveMine(boolean climbOut) {
        dropTarget();
        // idle is set even without an owner. Only the mode change and relocation need one.
        idle = true;
        ServerPlayer owner = companion.owner();
        if (owner == null) {
            return;
        }
        // Only a MINE mode is switched back. A mode already changed by someone else is left alone.
        if (companion.mode() == CompanionMode.MINE) {
            companion.trySetMode(CompanionMode.FOLLOW, owner, false);
        }
        if (climbOut && owner.level() == companion.level()) {
            boolean noPath = companion.getNavigation().createPath(owner, 0) == null;
            // For example, a drill at y=10 with its owner at y=20 and 12 blocks away relocates
            // even with a path. At y=19 it walks.
            boolean below = companion.getY() < owner.getY() - 2.0
                    && companion.distanceTo(owner) > 8.0F;
            if (noPath || below) {
                companion.relocateNear(owner.blockPosition(), 1);
            }
        }
    }

    // --- drops + unload ------------------------------------------------------------

    /** Availability snapshot of the drop sinks for {@link DropRouter#route}. */
    private Map<DropRouter.Stage, DropRouter.Sink<ItemStack>> sinks(ServerLevel level) {
        Map<DropRouter.Stage, DropRouter.Sink<ItemStack>> sinks = new EnumMap<>(DropRouter.Stage.class);
        SimpleContainer cargo = companion.cargo();
        // Own cargo is always available. The order in which sinks are tried is DropRouter's
        // choice.
        sinks.put(DropRouter.Stage.OWN_CARGO, sink(() -> true, cargo::addItem));

        CarryBotEntity carry = CargoOps.nearbyCarryBot(companion, level, HANDOFF_RANGE);
        if (carry != null) {
            sinks.put(DropRouter.Stage.CARRY_BOT, sink(() -> true, stack -> carry.cargo().addItem(stack)));
        }
        Optional<HomePos> bound = companion.boundContainer();
        long now = level.getGameTime();
        // A backed-off container is not offered drops either.
        if (bound.isPresent() && !backoff.blocked(DropRouter.Stage.BOUND_CONTAINER, now)) {
            Container container = CargoOps.containerAt(level, bound.get());
            if (container != null && CargoOps.inReach(companion, bound.get().pos())) {
                // Permission is checked lazily, when the sink is first asked.
                HomePos at = bound.get();
                sinks.put(DropRouter.Stage.BOUND_CONTAINER, sink(
                        () -> CargoOps.mayUse(companion, level, at).allowed(),
                        stack -> CargoOps.insert(container, stack)));
            }
        }
        ServerPlayer owner = companion.owner();
        // Drops go straight to the owner only within HANDOFF_RANGE. Unloading walks up to
        // UNLOAD_RANGE.
        if (owner != null && owner.level() == level && owner.distanceToSqr(companion) <= HANDOFF_RANGE * HANDOFF_RANGE) {
            sinks.put(DropRouter.Stage.OWNER, sink(() -> true, stack -> CargoOps.give(owner, stack)));
        }
        return sinks;
    }

    /** A sink whose availability is evaluated once, on first ask. */
    private static DropRouter.Sink<ItemStack> sink(BooleanSupplier available,
                                                   UnaryOperator<ItemStack> offer) {
        return new DropRouter.Sink<>() {
            // The cache lives per Sink instance. Each break builds fresh sinks, so the check is
            // asked again then.
            private Boolean cached;

            @Override
            public boolean available() {
                if (cached == null) {
                    cached = available.getAsBoolean();
                }
                return cached;
            }

            @Override
            public ItemStack offer(ItemStack stack) {
                return offer.apply(stack);
            }
        };
    }

    /** Pick an unload stage, walk to it and hand the cargo over. */
    private void unload(ServerLevel level, SimpleContainer cargo) {
        if (target != null) { // cargo outranks the target
            dropTarget();
        }
        long now = level.getGameTime();
        // Picking a stage uses the shared throttle, so after a failed stage the next pick waits
        // SCAN_INTERVAL ticks.
        if (unloading.isEmpty()) {
            if (companion.tickCount < nextScanTick) {
                return;
            }
            nextScanTick = companion.tickCount + SCAN_INTERVAL;
            unloading = DropRouter.unloadTarget(reachableStages(level, cargo, now));
            // Walk toward the new stage at once, with fresh stuck tracking.
            repathIn = 0;
            stuck.reset();
            lastPos = companion.position();
            if (unloading.isEmpty()) {
                // No unload point in reach and no slot free.
                CargoOps.tell(companion, "message.nerocompanion.mine.cargo_full", companion.getDisplayName());
                // Leaving without climbing out: no relocation near the owner.
                leaveMine(false);
            }
            return;
        }
        DropRouter.Stage stage = unloading.get();
        Vec3 at = unloadPoint(level, stage);
        // The stage vanished (carry bot gone, container gone, owner in another level): back it off
        // and pick again.
        if (at == null) {
            giveUpStage(stage, now);
            return;
        }
        double distance = companion.position().distanceTo(at);
        // Arrival is within 2.5 blocks of the feet. For a carry bot, the handover then searches
        // within HANDOFF_RANGE. If none is found, nothing moves and the stage is backed off.
        if (distance > 2.5) {
            if (--repathIn <= 0) {
                repathIn = adjustedTickDelay(REPATH_INTERVAL);
                boolean path = companion.getNavigation().moveTo(at.x, at.y, at.z, 1.0);
                Vec3 pos = companion.position();
                // An unreachable stage is backed off, not the whole unload.
                boolean unreachable = stuck.check(path, distance, pos.distanceTo(lastPos));
                lastPos = pos;
                if (unreachable) {
                    giveUpStage(stage, now);
                }
            }
            return;
        }
        companion.getNavigation().stop();
        // Success is judged by the cargo count falling, whatever the stage reported.
        int before = CargoOps.itemCount(cargo);
        switch (stage) {
            case CARRY_BOT -> {
                CarryBotEntity carry = CargoOps.nearbyCarryBot(companion, level, HANDOFF_RANGE);
                if (carry != null) {
                    CargoOps.handOver(cargo, carry.cargo());
                }
            }
            case BOUND_CONTAINER -> {
                DepositRules.Result<ItemStack> result = CargoOps.depositAll(
                        companion, level, companion.boundContainer().orElseThrow());
                if (result.denied()) {
                    CargoOps.tell(companion, "message.nerocompanion.carry.deposit_denied",
                            companion.getDisplayName(), Component.translatable(result.reasonKey()));
                } else if (!result.movedAny()) {
                    CargoOps.tell(companion, "message.nerocompanion.carry.container_full", companion.getDisplayName());
                }
            }
            case OWNER -> {
                ServerPlayer owner = companion.owner();
                if (owner != null) {
                    CargoOps.handTo(cargo, owner);
                }
            }
            default -> {
            }
        }
        // An unload always ends after one attempt. If the hold still has no free slot, the next
        // tick picks a stage again.
        unloading = Optional.empty();
        if (CargoOps.itemCount(cargo) < before) {
            backoff.clear(stage);
            companion.jobDone(CompanionProgress.Work.MINE);
        } else {
            // Nothing moved: back off this stage.
            backoff.fail(stage, now);
        }
    }

    private void giveUpStage(DropRouter.Stage stage, long now) {
        // The backoff keeps reachableStages and sinks from choosing this stage again for a while.
        backoff.fail(stage, now);
        unloading = Optional.empty();
        companion.getNavigation().stop();
    }

    /** Reachable = in range, not backed off, and able to take something now. */
    private EnumSet<DropRouter.Stage> reachableStages(ServerLevel level, SimpleContainer cargo, long now) {
        EnumSet<DropRouter.Stage> reachable = EnumSet.noneOf(DropRouter.Stage.class);
        // A carry bot is counted up to UNLOAD_CARRY_RANGE away. The handover itself needs
        // HANDOFF_RANGE on arrival.
        if (!backoff.blocked(DropRouter.Stage.CARRY_BOT, now)
                && CargoOps.nearbyCarryBot(companion, level, UNLOAD_CARRY_RANGE) != null) {
            reachable.add(DropRouter.Stage.CARRY_BOT);
        }
        Optional<HomePos> bound = companion.boundContainer();
        if (bound.isPresent() && !backoff.blocked(DropRouter.Stage.BOUND_CONTAINER, now)) {
            Container container = CargoOps.containerAt(level, bound.get());
            if (container != null
                    && companion.position().distanceToSqr(Vec3.atCenterOf(bound.get().pos()))
                            <= UNLOAD_RANGE * UNLOAD_RANGE) {
                // Permission and room are checked before walking, so a locked or full container is
                // never the destination.
                if (CargoOps.mayUse(companion, level, bound.get()).allowed()
                        && CargoOps.hasRoomFor(container, cargo)) {
                    reachable.add(DropRouter.Stage.BOUND_CONTAINER);
                } else {
                    // Full or locked: back off instead of walking there.
                    backoff.fail(DropRouter.Stage.BOUND_CONTAINER, now);
                }
            }
        }
        ServerPlayer owner = companion.owner();
        if (!backoff.blocked(DropRouter.Stage.OWNER, now)
                && owner != null && owner.level() == level
                && owner.distanceToSqr(companion) <= UNLOAD_RANGE * UNLOAD_RANGE) {
            reachable.add(DropRouter.Stage.OWNER);
        }
        return reachable;
    }

    private Vec3 unloadPoint(ServerLevel level, DropRouter.Stage stage) {
        return switch (stage) {
            case CARRY_BOT -> {
                CarryBotEntity carry = CargoOps.nearbyCarryBot(companion, level, UNLOAD_CARRY_RANGE);
                yield carry == null ? null : carry.position();
            }
            case BOUND_CONTAINER -> {
                Optional<HomePos> bound = companion.boundContainer();
                yield bound.isPresent() && CargoOps.containerAt(level, bound.get()) != null
                        ? Vec3.atCenterOf(bound.get().pos()) : null;
            }
            case OWNER -> {
                ServerPlayer owner = companion.owner();
                yield owner != null && owner.level() == level ? owner.position() : null;
            }
            // Any other stage has no unload point. unload then backs it off through giveUpStage.
            default -> null;
        };
    }
}
