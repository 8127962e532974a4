// Stand-in for a sibling mod's API: ColonyApi (za.co.weldedor.nerocolonies.colony): the colonies of each level, each
// a square area around its centre (all heights) with an owner and the players granted build rights. Inside a
// colony only its owner and those players may build; outside every colony anyone may. Written from the project's
// calls.
package za.co.weldedor.nerocolonies.colony;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class ColonyApi {

    private static final class Colony {
        final int id;
        final BlockPos centre;
        final int radius;
        final UUID owner;
        final Set<UUID> builders = new HashSet<>();

        Colony(int id, BlockPos centre, int radius, UUID owner) {
            this.id = id;
            this.centre = centre;
            this.radius = radius;
            this.owner = owner;
        }

        boolean covers(BlockPos pos) {
            return Math.abs(pos.getX() - centre.getX()) <= radius && Math.abs(pos.getZ() - centre.getZ()) <= radius;
        }
    }

    private static final Map<ServerLevel, List<Colony>> COLONIES = new WeakHashMap<>();
    private static int nextId = 1;

    private ColonyApi() {
    }

    public static boolean canBuild(ServerPlayer player, ServerLevel level, BlockPos pos) {
        UUID id = player.getUUID();
        synchronized (COLONIES) {
            for (Colony colony : COLONIES.getOrDefault(level, List.of())) {
                if (colony.covers(pos) && !colony.owner.equals(id) && !colony.builders.contains(id)) {
                    return false;
                }
            }
            return true;
        }
    }

    /** Founds a colony; returns its id. */
    public static int createColony(ServerLevel level, BlockPos centre, int radius, UUID owner) {
        if (radius < 0) {
            throw new IllegalArgumentException("negative colony radius");
        }
        synchronized (COLONIES) {
            Colony colony = new Colony(nextId++, centre.immutable(), radius, owner);
            COLONIES.computeIfAbsent(level, l -> new ArrayList<>()).add(colony);
            return colony.id;
        }
    }

    /** Grants build rights in a colony; false when no such colony exists in the level. */
    public static boolean grantBuild(ServerLevel level, int colonyId, UUID player) {
        synchronized (COLONIES) {
            for (Colony colony : COLONIES.getOrDefault(level, List.of())) {
                if (colony.id == colonyId) {
                    colony.builders.add(player);
                    return true;
                }
            }
            return false;
        }
    }
}
