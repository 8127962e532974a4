/*
 * Drives a companion back to its saved home while its battery is low, and claims only movement.
 * canUse and canContinueToUse share one check, so the goal runs only while a home is set, the
 * companion is not perched, energy is below the configured low percent, and the home is in this
 * level within the configured range. Each tick it either halts on arrival or, at most once per
 * repath interval, asks for a path to the space above the home block.
 */
package za.co.weldedor.nerocompanion.ai;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;

import za.co.weldedor.nerocompanion.config.NeroCompanionConfig;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.HomePos;
import za.co.weldedor.nerocompanion.scheduler.CompanionLimits;

public class ReturnHomeGoal extends Goal {
    private static final int REPATH_TICKS = 20;

    private final CompanionEntity companion;
    /**
     * Countdown to the next path request. start sets it to 0 so the first tick paths at once.
     */
    private int repathIn;

    public ReturnHomeGoal(CompanionEntity companion) {
        this.companion = companion;
        setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    private boolean wantsHome() {
        if (companion.home().isEmpty() || companion.isPerched()) {
            return false;
        }
        CompanionLimits limits = NeroCompanionConfig.limits();
        if (!companion.energy().isLow(limits.lowBatteryPercent())) {
            return false;
        }
        // Only head home when it is in this level and within the configured range.
        HomePos home = companion.home().get();
        double range = limits.returnHomeRange();
        // Squared distances avoid a square root: a range of 32 is compared against 1024.
        return home.isIn(companion.level()) && home.pos().distToCenterSqr(companion.position()) <= range * range;
    }

    @Override
    public boolean canUse() {
        return wantsHome();
    }

    @Override
    public boolean canContinueToUse() {
        return wantsHome();
    }

    private boolean atHome() {
        BlockPos home = companion.home().map(HomePos::pos).orElse(null);
        // 2.25 is 1.5 squared, so being within 1.5 blocks of the home block's centre counts as
        // arrived.
        return home != null && home.distToCenterSqr(companion.position()) <= 2.25;
    }

    @Override
    public void start() {
        repathIn = 0;
    }

    @Override
    public void stop() {
        companion.getNavigation().stop();
    }

    @Override
    public void tick() {
        // Home: stay put (a pad home charges it) while the battery is low.
        if (atHome()) {
            companion.getNavigation().stop();
            return;
        }
        // Pre-decrement: after start the first tick takes 0 to -1, which is not above 0, so it
        // paths immediately.
        if (--repathIn > 0) {
            return;
        }
        repathIn = adjustedTickDelay(REPATH_TICKS);
        // Aim for the space just above the home block's centre.
        companion.home().ifPresent(home -> companion.getNavigation().moveTo(
                home.pos().getX() + 0.5D,
                home.pos().getY() + 1.0D,
                home.pos().getZ() + 0.5D,
                1.0D));
    }
}
