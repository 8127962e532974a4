// Stand-in for a sibling mod's API: SecurityAccess (za.co.weldedor.nerosecurity.api): NeroSecurity's locked blocks in
// each level. A locked block opens only for its owner and the players it trusts; unlocked blocks open for anyone.
// Written from the project's calls.
package za.co.weldedor.nerosecurity.api;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class SecurityAccess {

    private static final class Lock {
        final UUID owner;
        final Set<UUID> trusted = new HashSet<>();

        Lock(UUID owner) {
            this.owner = owner;
        }
    }

    private static final Map<ServerLevel, Map<BlockPos, Lock>> LOCKS = new WeakHashMap<>();

    private SecurityAccess() {
    }

    public static boolean mayOpen(ServerPlayer player, ServerLevel level, BlockPos pos) {
        synchronized (LOCKS) {
            Map<BlockPos, Lock> locks = LOCKS.get(level);
            Lock lock = locks == null ? null : locks.get(pos);
            if (lock == null) {
                return true;
            }
            UUID id = player.getUUID();
            return lock.owner.equals(id) || lock.trusted.contains(id);
        }
    }

    public static void lock(ServerLevel level, BlockPos pos, UUID owner) {
        synchronized (LOCKS) {
            LOCKS.computeIfAbsent(level, l -> new HashMap<>()).put(pos.immutable(), new Lock(owner));
        }
    }

    /** Lets another player open a locked block; false when the block is not locked. */
    public static boolean trust(ServerLevel level, BlockPos pos, UUID player) {
        synchronized (LOCKS) {
            Map<BlockPos, Lock> locks = LOCKS.get(level);
            Lock lock = locks == null ? null : locks.get(pos);
            if (lock == null) {
                return false;
            }
            lock.trusted.add(player);
            return true;
        }
    }
}
