package za.co.weldedor.nerocompanion.ai.repair;

import java.util.EnumSet;
import java.util.OptionalInt;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.nerocompanion.chip.ChipEffects;
import za.co.weldedor.nerocompanion.energy.CompanionEnergy;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.type.CompanionType;
import za.co.weldedor.nerocompanion.progression.CompanionProgress;

/**
 * Repairs the owner's damaged gear while the owner is within reach: periodically picks
 * the worst slot among the owner's worn armour + offhand + hotbar (via
 * {@link RepairTargets}) and spends the bot's energy to restore durability a few points
 * per tick.
 */
public final class RepairGoal extends Goal {

    private final CompanionEntity bot;
    /** Worst slot under repair, or {@code -1} when idle/done. */
    private int slot = -1;
    /** Absolute tick of the next owner-gear rescan. */
    private int nextScan = 0;
    private static final int SCAN_INTERVAL_TICKS = 40;

    public RepairGoal(CompanionEntity bot, CompanionType type) {
        this.bot = bot;
        // Only LOOK is claimed, so movement goals keep running alongside the repair.
        this.setFlags(EnumSet.of(Goal.Flag.LOOK));
    }

    private double rangeSq() {
        double r = RepairMath.range(ChipEffects.rangeBonus(bot.activeChips()));
        return r * r;
    }

    /** The owner, or {@code null} if not near/valid. */
    private ServerPlayer ownerInRange() {
        ServerPlayer o = bot.owner();
        if (o == null || o.level() != bot.level() || o.isSpectator()) {
            return null;
        }
        return bot.distanceToSqr(o) <= rangeSq() ? o : null;
    }

    /** True if the bot's energy can buy one repair point right now. */
    private boolean canAffordAPoint() {
        CompanionEnergy e = bot.energy();
        return RepairMath.affordablePoints(e.stored(), e.capacity(), 1) > 0;
    }

    @Override
    public boolean canUse() {
        // canUse is polled often, but the owner scan and slot pick run at most once per 40 ticks.
        if (bot.tickCount < nextScan) {
            return false;
        }
        // The next scan is scheduled before the checks, so a failed check also waits the full
        // interval.
        nextScan = bot.tickCount + SCAN_INTERVAL_TICKS;
        ServerPlayer owner = ownerInRange();
        if (owner == null || !canAffordAPoint()) {
            return false;
        }
        OptionalInt worst = RepairTargets.mostDamaged(owner);
        // -1 marks idle. canContinueToUse and tick both treat a negative slot as nothing to do.
        slot = worst.orElse(-1);
        return slot >= 0;
    }

    @Override
    public boolean canContinueToUse() {
        if (slot < 0) {
            return false;
        }
        if (!canAffordAPoint()) {
            return false;
        }
        ServerPlayer owner = ownerInRange();
        return owner != null && RepairTargets.needsRepair(RepairTargets.stackAt(owner, slot));
    }

    @Override
    public void start() {
        bot.setWorking(true);
    }

    @Override
    public void stop() {
        bot.setWorking(false);
        slot = -1;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Durability is restored on every tick, so the goal must be ticked every tick.
        return true;
    }

    @Override
    public void tick() {
        ServerPlayer owner = ownerInRange();
        if (owner == null || slot < 0) {
            return;
        }
        bot.getLookControl().setLookAt(owner, 10.0F, bot.getMaxHeadXRot());
        ItemStack stack = RepairTargets.stackAt(owner, slot);
        if (!RepairTargets.needsRepair(stack)) {
            return;
        }
        int damage = stack.getDamageValue();
        // Example: a speed multiplier of 1.5 gives round(2 × 1.5) = 3 points per tick, capped
        // below by the remaining damage.
        int perTick = RepairMath.pointsPerTick(ChipEffects.speedMultiplier(bot.activeChips()));
        int toHeal = Math.min(damage, perTick);
        CompanionEnergy e = bot.energy();
        int points = RepairMath.affordablePoints(e.stored(), e.capacity(), toHeal);
        if (points <= 0) {
            return;
        }
        // Payment comes before the stack is touched. If it fails, the item is left unchanged this
        // tick.
        if (!e.tryPay(RepairMath.cost(points))) {
            return;
        }
        stack.setDamageValue(damage - points);
        // jobDone is credited once per fully mended item. Clearing slot makes canContinueToUse
        // return false, so the goal stops.
        if (damage - points <= 0) {
            bot.jobDone(CompanionProgress.Work.REPAIR);
            slot = -1; // fully mended → force a re-pick next scan
        }
    }
}
