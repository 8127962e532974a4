// Stand-in for the NeroLand core library's PlayerDataErasure (za.co.weldedor.nerolandcore.data): the registry of
// per-mod erasers run when a player's data is to be forgotten. Written from the project's calls.
package za.co.weldedor.nerolandcore.data;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PlayerDataErasure {

    private static final Logger LOGGER = LoggerFactory.getLogger("NeroLandCore/Erasure");
    private static final List<BiConsumer<MinecraftServer, UUID>> ERASERS = new CopyOnWriteArrayList<>();

    /** How much an erasure or purge removed, and how many steps of it failed. */
    public record PurgeResult(int purged, int failed) {
    }

    private PlayerDataErasure() {
    }

    /** Adds an eraser; it throws when it could not erase everything. */
    public static void register(BiConsumer<MinecraftServer, UUID> eraser) {
        ERASERS.add(eraser);
    }

    /**
     * Runs every registered eraser for the player (each one even if an earlier one failed).
     * {@code purged} counts the erasers that finished, {@code failed} those that threw.
     */
    public static PurgeResult erase(@Nullable MinecraftServer server, UUID player) {
        int done = 0;
        int failed = 0;
        for (BiConsumer<MinecraftServer, UUID> eraser : ERASERS) {
            try {
                eraser.accept(server, player);
                done++;
            } catch (RuntimeException failure) {
                failed++;
                LOGGER.warn("An eraser failed ({})", failure.getClass().getName());
            }
        }
        return new PurgeResult(done, failed);
    }
}
