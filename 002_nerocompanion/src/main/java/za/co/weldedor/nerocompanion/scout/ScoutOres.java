package za.co.weldedor.nerocompanion.scout;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.state.BlockState;

import za.co.weldedor.nerocompanion.mining.Drill;

/** What the scout marks as ore: blocks in {@code c:ores} or the mod's {@code nerocompanion:ore_filter} tag. */
public final class ScoutOres {

    private ScoutOres() {
    }

    /**
     * Uses the drill's ore filter, so the scout marks exactly what the drill treats as ore.
     */
    private static boolean isOre(BlockState state) {
        return Drill.keptByOreFilter(state);
    }

    /** Ore answers per block state, kept until cleared (tags can change on a reload). */
    public static final class Cache {
        private final Map<BlockState, Boolean> answers = new ConcurrentHashMap<>();

        public boolean isOre(BlockState state) {
            // The first answer per state is stored; tag changes after a reload are not seen until
            // clear() runs.
            return answers.computeIfAbsent(state, ScoutOres::isOre);
        }

        public void clear() {
            answers.clear();
        }
    }
}
