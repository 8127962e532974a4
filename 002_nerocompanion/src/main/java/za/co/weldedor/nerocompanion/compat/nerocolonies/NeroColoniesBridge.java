package za.co.weldedor.nerocompanion.compat.nerocolonies;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.nerocolonies.colony.ColonyApi;

/**
 * All calls into the nerocolonies API, kept in one class so that a missing or changed
 * API fails here rather than in companion logic.
 */
final class NeroColoniesBridge {

    private NeroColoniesBridge() {}

    /** Resolve the API class; fails if it is absent. */
    static void probe() {
        // Touching the class literal forces ColonyApi to resolve now. A missing mod then throws a
        // LinkageError at init rather than on the first claim check.
        ColonyApi.class.getName();
    }

    /** Whether the owner may build at the position. */
    static boolean canBuild(ServerPlayer owner, ServerLevel level, BlockPos pos) {
        return ColonyApi.canBuild(owner, level, pos);
    }
}
