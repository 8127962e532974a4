package za.co.weldedor.nerocompanion.compat.nerosecurity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.nerosecurity.api.SecurityAccess;

/**
 * The only source file in the mod that names {@code za.co.weldedor.nerosecurity}
 * types. It is touched exclusively after {@link NeroSecurityCompat#init()} has
 * confirmed the mod is present, so the class loader never sees these imports on
 * instances without the optional mod.
 */
final class NeroSecurityBridge {

    private NeroSecurityBridge() {}

    /** Resolves the API class, throwing a LinkageError now if the mod's API has shifted. */
    static void probe() {
        // Only loading the class matters; the name itself is discarded.
        SecurityAccess.class.getName();
    }

    /** The locked-device rule for one player against one block, exactly as the mod itself decides. */
    static boolean allowed(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // The owner is passed as the player, so a companion can open exactly what its owner can.
        return SecurityAccess.mayOpen(player, level, pos);
    }

}
