package za.co.weldedor.nerocompanion.mining;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.entity.CompanionEntity;

/**
 * Which of a player's bots a remote gesture on a block is for: the one asked for, else the one the player last
 * right-clicked, else the nearest to the block. Only the player's own bots of the listed kinds within reach count.
 */
public final class BotFocus {

    /** How far from the clicked block a bot may be and still be picked. */
    private static final double RANGE = 32.0;

    /** Each player's last right-clicked bot, in memory only. */
    private static final Map<UUID, UUID> FOCUS = new ConcurrentHashMap<>();

    private BotFocus() {
    }

    /** Remembers {@code bot} as its owner's focused bot. */
    public static void focus(Player owner, CompanionEntity bot) {
        // One focus per owner; a later click replaces it.
        FOCUS.put(owner.getUUID(), bot.getUUID());
    }

    public static Optional<CompanionEntity> pick(ServerPlayer player, ServerLevel level, BlockPos target,
                                                 List<Class<? extends CompanionEntity>> kinds) {
        // No preferred bot, so focus or nearest decides.
        return pick(player, level, target, kinds, null);
    }

    public static Optional<CompanionEntity> pick(ServerPlayer player, ServerLevel level, BlockPos target,
                                                 List<Class<? extends CompanionEntity>> kinds,
                                                 @Nullable UUID preferredBot) {
        Vec3 centre = Vec3.atCenterOf(target);
        // The inflated box is only a coarse query. The distance check trims it to a sphere of
        // RANGE around the block centre.
        List<CompanionEntity> candidates = level.getEntitiesOfClass(CompanionEntity.class,
                new AABB(target).inflate(RANGE), bot -> bot.isAlive() && bot.isOwnedBy(player)
                        && kinds.stream().anyMatch(kind -> kind.isInstance(bot))
                        && bot.position().distanceToSqr(centre) <= RANGE * RANGE);
        // The requested bot first, then the remembered focus. A null, or a bot not among the
        // candidates, falls through to the next choice.
        for (UUID wanted : new UUID[]{preferredBot, FOCUS.get(player.getUUID())}) {
            if (wanted != null) {
                for (CompanionEntity bot : candidates) {
                    if (bot.getUUID().equals(wanted)) {
                        return Optional.of(bot);
                    }
                }
            }
        }
        // The nearest remaining bot. Empty when no bot qualifies.
        return candidates.stream().min(Comparator.comparingDouble(bot -> bot.position().distanceToSqr(centre)));
    }

    /** A server stopped: focus belongs to the dead server, not the next one. */
    public static void serverStopped() {
        FOCUS.clear();
    }

    /** Drops a player's focus (erasure). */
    public static void forget(UUID player) {
        FOCUS.remove(player);
    }
}
