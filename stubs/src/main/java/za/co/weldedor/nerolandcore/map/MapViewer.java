// Stand-in for the NeroLand core library's MapViewer (za.co.weldedor.nerolandcore.map): the player a map query is
// answered for: their id, where they stand (if known) and the server they are on. Written from the project's calls.
package za.co.weldedor.nerolandcore.map;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public record MapViewer(UUID id, Optional<BlockPos> position, @Nullable MinecraftServer server) {
}
