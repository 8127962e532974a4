package za.co.weldedor.nerocompanion.salvage;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.scheduler.CompanionScheduler;

/**
 * Walks a salvage unit to its owner's scattered drops and picks them up into the
 * salvage hold.
 *
 * <p>Targets are looked for only on the companion's scan ticks; the cheap checks on the
 * companion itself come before the locked lookup in {@link Salvage}.
 */
public final class SalvageGatherGoal extends Goal {
    private static final double SPEED = 1.2;

    private final CompanionEntity companion;
    @Nullable
    private ItemEntity target;
    private int repath;

    public SalvageGatherGoal(CompanionEntity companion) {
        this.companion = companion;
        // While this goal runs, other goals that need MOVE or LOOK are kept out.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // These cheap checks on the companion come first. The locked lookup runs only on this
        // companion's scan ticks.
        if (companion.isPerched() || companion.ownerId() == null
                || !CompanionScheduler.isScanTick(companion.tickCount, companion.getId())) {
            return false;
        }
        target = Salvage.nearestTarget(companion);
        return target != null;
    }

    @Override
    public boolean canContinueToUse() {
        ItemEntity item = target;
        // Stops once the drop is gone or released, or the window has closed, moved out of range or
        // hit a full hold.
        return item != null && Salvage.isOwnersDrop(companion, item) && Salvage.windowFor(companion).isPresent();
    }

    @Override
    public void start() {
        repath = 0;
    }

    @Override
    public void stop() {
        target = null;
        companion.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Ticked every tick, so the reach check does not skip a tick while the companion walks
        // past the item.
        return true;
    }

    @Override
    public void tick() {
        ItemEntity item = target;
        if (item == null) {
            return;
        }
        companion.getLookControl().setLookAt(item, 30.0F, 30.0F);
        double reach = SalvageRules.PICKUP_RANGE;
        // 1.6 squared is 2.56.
        if (companion.distanceToSqr(item) <= reach * reach) {
            Salvage.pickUp(companion, item);
            // Cleared whether the pickup worked or not. canContinueToUse then fails and the goal
            // stops until the next scan.
            target = null; // move to the next piece on the next scan
            return;
        }
        // repath starts at 0, so the first tick paths at once. After that it re-paths every 10
        // ticks as the item drifts.
        if (--repath <= 0) {
            repath = 10;
            companion.getNavigation().moveTo(item, SPEED);
        }
    }
}
