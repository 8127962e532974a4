package za.co.weldedor.nerocompanion.ai.repair;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import za.co.weldedor.nerocompanion.entity.CompanionEntity;

/**
 * Pluggable machine-repair hook: another mod registers an implementation through
 * {@link #set}; callers only use {@link #repair}. Until one is registered, the no-op
 * default repairs nothing.
 */
public interface MachineRepair {

    /**
     * Repair up to {@code maxPoints} durability on a machine at or near {@code pos}.
     *
     * @return durability points actually restored (0 by default)
     */
    default int repair(CompanionEntity bot, ServerLevel level, BlockPos pos, int maxPoints) {
        return 0;
    }

    // ---- SPI wiring ---------------------------------------------------------

    MachineRepair NONE = new MachineRepair() {};

    static MachineRepair get() {
        return Holder.current;
    }

    static void set(MachineRepair repair) {
        // A null argument resets to the no-op default, so get() never returns null and callers
        // need no null check.
        Holder.current = repair == null ? NONE : repair;
    }

    /** Holds the currently registered implementation. */
    final class Holder {
        /**
         * Volatile so that a registration made on another thread is seen by the next get() without
         * locking.
         */
        private static volatile MachineRepair current = NONE;
        private Holder() {}
    }
}
