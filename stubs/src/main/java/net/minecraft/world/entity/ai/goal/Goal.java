// Stand-in for Minecraft's Goal (net.minecraft.world.entity.ai.goal): one behaviour a mob may run, claiming
// controls (flags) while it runs. Written from the project's calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

public abstract class Goal {

    /** The controls a running goal holds; two goals holding one flag cannot run together. */
    public enum Flag { MOVE, LOOK, JUMP, TARGET }

    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    public abstract boolean canUse();

    public boolean canContinueToUse() {
        return canUse();
    }

    public boolean isInterruptable() {
        return true;
    }

    public void start() {
    }

    public void stop() {
    }

    public boolean requiresUpdateEveryTick() {
        return false;
    }

    public void tick() {
    }

    public void setFlags(EnumSet<Flag> newFlags) {
        flags.clear();
        flags.addAll(newFlags);
    }

    public EnumSet<Flag> getFlags() {
        return flags;
    }

    /** Goals tick every other tick unless they ask for every tick; delays are halved to match. */
    protected int adjustedTickDelay(int ticks) {
        return requiresUpdateEveryTick() ? ticks : (ticks + 1) / 2;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
