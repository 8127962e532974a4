package za.co.weldedor.nerocompanion.ai.drone;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;

import za.co.weldedor.nerocompanion.entity.CompanionEntity;

/** Drone lamp chip switch: runs the lamp while the chip is installed, clears it on stop. */
public final class LampGoal extends Goal {
    private final CompanionEntity companion;
    private final DroneLamp lamp;

    public LampGoal(CompanionEntity companion, DroneLamp lamp) {
        this.companion = companion;
        this.lamp = lamp;
        // No flags — the goal is a switch and competes with nothing.
        this.setFlags(EnumSet.noneOf(Flag.class));
    }

    @Override public boolean canUse() {
        return DroneLamp.installed(this.companion);
    }

    @Override public boolean canContinueToUse() {
        // Removing the chip stops the goal, which clears the light.
        return DroneLamp.installed(this.companion) && !this.companion.isRemoved();
    }

    @Override public boolean requiresUpdateEveryTick() { return true; }

    /**
     * Called every tick because requiresUpdateEveryTick() is true. DroneLamp does its own
     * once-per-second billing.
     */
    @Override public void tick() { this.lamp.tick(this.companion); }

    @Override public void stop() { this.lamp.clear(this.companion); }
}
