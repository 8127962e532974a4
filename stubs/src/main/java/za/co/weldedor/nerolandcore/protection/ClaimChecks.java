// Stand-in for the NeroLand core library's ClaimChecks (za.co.weldedor.nerolandcore.protection): the core's land
// claim gate. It is active only while a claim provider is registered; a player may interact at a position when every
// registered provider allows it. Written from the project's calls.
package za.co.weldedor.nerolandcore.protection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

public final class ClaimChecks {

    /** A claims mod's rule: may the player break, place or open at the position. */
    @FunctionalInterface
    public interface ClaimProvider {
        boolean mayInteract(ServerPlayer player, ServerLevel level, BlockPos pos);
    }

    private static final List<ClaimProvider> PROVIDERS = new CopyOnWriteArrayList<>();

    private ClaimChecks() {
    }

    public static void register(ClaimProvider provider) {
        PROVIDERS.add(provider);
    }

    public static void unregister(ClaimProvider provider) {
        PROVIDERS.remove(provider);
    }

    /** True while at least one claim provider is registered. */
    public static boolean active() {
        return !PROVIDERS.isEmpty();
    }

    /** True when no provider forbids it (without a level or position there is nothing to check). */
    public static boolean mayInteract(ServerPlayer player, @Nullable ServerLevel level, @Nullable BlockPos pos) {
        if (player == null) {
            return false;
        }
        if (level == null || pos == null) {
            return true;
        }
        for (ClaimProvider provider : PROVIDERS) {
            if (!provider.mayInteract(player, level, pos)) {
                return false;
            }
        }
        return true;
    }
}
