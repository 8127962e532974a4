package za.co.weldedor.nerocompanion.ai.drone;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.Vec3;

import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.network.payload.Payloads;
import za.co.weldedor.nerocompanion.platform.Services;
import za.co.weldedor.nerocompanion.privacy.CompanionPrivacy;
import za.co.weldedor.nerocompanion.scout.DangerAlertRules;
import za.co.weldedor.nerocompanion.scout.MarkRouting;

/**
 * Heads-up, not combat: when a hostile shows up near the owner, fire one rate-limited chirp.
 *
 * <p>A pure <i>sensor</i>: no goal flags are claimed, so it coexists with whatever else the companion
 * is doing and never takes navigation.
 *
 * <p>The decisions live in {@link DangerAlertRules}. What remains is the wiring: scan every few ticks,
 * feed a per-companion {@link DangerAlertRules.Tracker}, and send a chirp if {@link MarkRouting} finds
 * someone to hear it.
 */
public final class DangerAlertGoal extends Goal {

    /** Scan cadence — "any hostile nearby" isn't a per-tick query. */
    private static final int SCAN_INTERVAL_TICKS = 10;

    private static final double DETECT_RADIUS = 8.0;
    /**
     * Compared squared to avoid a square root: 8 × 8 = 64.
     */
    private static final double DETECT_RADIUS_SQ = DETECT_RADIUS * DETECT_RADIUS;

    private final CompanionEntity companion;
    /**
     * Each goal, and so each companion, has its own cooldown and tracker.
     */
    private final DangerAlertRules.Cooldown cooldown = new DangerAlertRules.Cooldown();
    private final DangerAlertRules.Tracker tracker = new DangerAlertRules.Tracker();

    private long nextCheck;

    public DangerAlertGoal(CompanionEntity companion) {
        this.companion = companion;
        // Empty flags by design — this goal is a sensor, not a behaviour.
        this.setFlags(EnumSet.noneOf(Flag.class));
    }

    @Override
    public boolean canUse() {
        // No level check here. tick() returns early off the server.
        return this.companion.owner() != null && this.companion.ownerHere();
    }

    @Override
    public boolean canContinueToUse() {
        return this.canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        ServerPlayer owner = this.companion.owner();
        if (owner == null || !(this.companion.level() instanceof ServerLevel level)) {
            return;
        }
        long now = level.getGameTime();
        if (now < this.nextCheck) {
            return;
        }
        // nextCheck starts at 0, so the first tick scans.
        this.nextCheck = now + SCAN_INTERVAL_TICKS;

        // Creative owners, and owners already in a fight, get no warning.
        if (owner.isCreative() || DangerAlertRules.inCombat(owner.getLastHurtMobTimestamp(), owner.tickCount)) {
            return;
        }

        // Direction the owner is looking.
        Vec3 look = owner.getLookAngle();

        // Entity ids. nearIds holds every hostile within the radius, and inFront holds the subset
        // isDanger accepts.
        Set<Integer> nearIds = new HashSet<>();
        Set<Integer> inFront = new HashSet<>();
        for (Mob mob : level.getEntitiesOfClass(Mob.class, owner.getBoundingBox().inflate(DETECT_RADIUS),
            m -> m.isAlive() && m instanceof Enemy && (!(m instanceof NeutralMob) || m.getTarget() == owner))) {
            double dx = mob.getX() - owner.getX();
            double dy = mob.getY() - owner.getY();
            double dz = mob.getZ() - owner.getZ();
            // getEntitiesOfClass is an axis-aligned box query, not a sphere — re-check the actual distance so
            // "within 8 blocks" means what it says at the corners.
            if (dx * dx + dy * dy + dz * dz > DETECT_RADIUS_SQ) {
                continue;
            }
            nearIds.add(mob.getId());
            if (DangerAlertRules.isDanger(look.x, look.z, dx, dy, dz)) {
                inFront.add(mob.getId());
            }
        }

        // The Tracker decides whether the situation changed enough to be worth a chirp.
        if (!this.tracker.check(nearIds, inFront, this.cooldown, now)) {
            return;
        }
        // The tracker has already seen this scan, so its state follows the scene even when chatter
        // is disabled.
        if (!CompanionPrivacy.chatterAllowed(level.getServer(), this.companion.ownerId())) {
            return;
        }
        Payloads.Chatter chirp = new Payloads.Chatter(this.companion.getId(), DroneWork.CHATTER_DANGER,
            this.companion.syncedTrait());
        // Sends only to a player whose UUID matches the owner and who isn't a fake player. If
        // there is no match, nothing is sent.
        MarkRouting.recipient(this.companion.ownerId(), level.players(), Entity::getUUID,
                p -> !Services.ENTITIES.isFakePlayer(p))
            .ifPresent(p -> Services.NETWORK.sendToPlayer(p, chirp));
    }
}
