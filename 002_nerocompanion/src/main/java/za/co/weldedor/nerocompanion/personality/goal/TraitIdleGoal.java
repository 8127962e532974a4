package za.co.weldedor.nerocompanion.personality.goal;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.bond.BondLevels;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.personality.ChatterEvent;
import za.co.weldedor.nerocompanion.personality.ChatterService;

/**
 * What every idle personality goal has in common: an owner in reach, a check on mode and state, and helpers
 * so each goal is only about its own behaviour.
 *
 * <p>Goals only start while the companion is in FOLLOW or STAY with its owner present, and not perched,
 * sleeping or working.
 */
public abstract class TraitIdleGoal extends Goal {
    protected final CompanionEntity companion;

    private int countdown;
    protected int ticks;
    protected int duration;
    private float spinStep;
    private int spinTicks;
    /**
     * MIN_VALUE means no trick has been played yet.
     */
    private long nextTrickAt = Long.MIN_VALUE;

    protected static final int TRICK_GAP = 600;

    protected TraitIdleGoal(CompanionEntity companion, EnumSet<Flag> flags) {
        this.companion = companion;
        setFlags(flags);
        // The first start comes after 20 to 59 ticks, so companions spawned together do not roll
        // in step.
        countdown = 20 + companion.getRandom().nextInt(40);
    }

    /** Ticks between starts. Goals roll dice, so they must not roll them every tick. */
    protected int interval() {
        return 40;
    }

    /** Roll the dice. Set {@link #duration} here when {@link #step()} should run for a while. */
    protected abstract boolean begin();

    /** One tick of the behaviour, after the spin has been applied. */
    protected void step() {
    }

    /** Runs once when the goal stops, for anything {@code begin} started (a nap, say). */
    protected void end() {
    }

    @Override
    public final boolean canUse() {
        // canUse is polled every tick. Only one call per interval gets past this point and rolls.
        if (--countdown > 0) {
            return false;
        }
        // Clamped to 1, so an interval of zero or less means a check on every tick.
        countdown = Math.max(1, interval());
        if (!calm()) {
            return false;
        }
        // Reset before begin, so a begin that sets no duration gives ticks < duration false and
        // the goal ends straight away.
        ticks = 0;
        duration = 0;
        return begin();
    }

    @Override
    public boolean canContinueToUse() {
        // Goals that need to stop early for their own reasons override this and call super first.
        return ticks < duration && calm();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public final void tick() {
        // The spin turns the body before step, so step sees the new yaw.
        ticks++;
        if (spinTicks > 0) {
            spinTicks--;
            turn(companion.getYRot() + spinStep);
        }
        step();
    }

    @Override
    public final void stop() {
        // Cleared so an interrupted spin does not carry over into the next start.
        spinTicks = 0;
        end();
    }

    /** Mode and standing the companion must be in before it lets a goal start. */
    protected boolean calm() {
        CompanionMode mode = companion.mode();
        return (mode == CompanionMode.FOLLOW || mode == CompanionMode.STAY)
                && companion.ownerHere()
                && !companion.isPerched()
                && !companion.isSleepingCompanion()
                && !companion.isWorking();
    }

    /** May the companion be told where to walk? Only in FOLLOW. */
    protected boolean mayMove() {
        return companion.mode() == CompanionMode.FOLLOW;
    }

    @Nullable
    protected ServerPlayer owner() {
        return companion.owner();
    }

    protected int bond() {
        return BondLevels.level(companion.bondPoints());
    }

    protected boolean chance(float p) {
        return companion.getRandom().nextFloat() < p;
    }

    protected void moveTo(Vec3 target, double speed) {
        if (mayMove()) {
            companion.getNavigation().moveTo(target.x, target.y, target.z, speed);
        }
    }

    protected void lookAt(Vec3 point) {
        companion.getLookControl().setLookAt(point.x, point.y, point.z);
    }

    /** Sets body and head yaw together. */
    protected void turn(float yaw) {
        companion.setYRot(yaw);
        // Body, head and entity yaw are set together so none of them lags behind the others.
        companion.yBodyRot = yaw;
        companion.yHeadRot = yaw;
    }

    /** Spin {@code degrees}, spread evenly over {@code ticks} ticks. */
    protected void spin(float degrees, int ticks) {
        spinTicks = Math.max(1, ticks);
        // For example, 360 degrees over 40 ticks turns 9 degrees per tick. Clamping ticks to 1
        // avoids division by zero.
        spinStep = degrees / spinTicks;
    }

    /** True once the trick cooldown has passed, or if the game time went backwards since the last trick. */
    protected boolean trickReady() {
        long now = companion.level().getGameTime();
        // The last clause is true when now is earlier than the time the last trick was played.
        return nextTrickAt == Long.MIN_VALUE || now >= nextTrickAt || now < nextTrickAt - TRICK_GAP;
    }

    protected void trickPlayed() {
        nextTrickAt = companion.level().getGameTime() + TRICK_GAP;
        companion.impulse(2);
    }

    protected void say(ChatterEvent event) {
        ChatterService.say(companion, event);
    }

    /** Is the owner looking at the companion from within 12 blocks? */
    protected boolean ownerLooksAtMe() {
        ServerPlayer owner = owner();
        if (owner == null) {
            return false;
        }
        Vec3 view = owner.getViewVector(1.0F).normalize();
        Vec3 to = companion.getEyePosition().subtract(owner.getEyePosition());
        double length = to.length();
        // Very short distances are rejected to avoid dividing by zero. Anything beyond 12 blocks
        // does not count.
        if (length < 0.001 || length > 12) {
            return false;
        }
        // Compares unit vectors. A dot product above 0.97 means within about 14 degrees of the
        // owner's line of sight.
        return view.dot(to.scale(1.0 / length)) > 0.97;
    }

    /** The nearest visible player who is not the owner, or {@code null}. */
    @Nullable
    protected ServerPlayer strangerWithin(double radius) {
        if (!(companion.level() instanceof ServerLevel level)) {
            return null;
        }
        ServerPlayer best = null;
        // Starting from radius squared means only players within radius, edge included, can be
        // returned. On a tie, the later player in the list wins.
        double bestSq = radius * radius;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator() || player.isInvisible() || companion.isOwnedBy(player)) {
                continue;
            }
            double d = player.distanceToSqr(companion);
            if (d <= bestSq) {
                bestSq = d;
                best = player;
            }
        }
        return best;
    }

    /** A point {@code distance} blocks from the owner, at a {@code yaw}-chosen compass direction. */
    protected static Vec3 aroundOwner(ServerPlayer owner, float yawDegrees, double distance) {
        float r = yawDegrees * Mth.DEG_TO_RAD;
        // Yaw 0 gives +Z and yaw 90 gives -X. For example, yaw 90 at distance 2 gives (x - 2, y,
        // z).
        return new Vec3(owner.getX() - Mth.sin(r) * distance, owner.getY(), owner.getZ() + Mth.cos(r) * distance);
    }
}
