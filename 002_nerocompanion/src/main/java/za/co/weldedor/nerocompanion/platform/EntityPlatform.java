/*
 * Loader-specific entity and player hooks, plus a player-list identity check.
 */
package za.co.weldedor.nerocompanion.platform;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Loader-specific entity and player helpers.
 */
public interface EntityPlatform {
    void attach(Object entity);
    boolean isFakePlayer(Player player);

    /**
     * False for any non-server player; true when there is no server or the player list maps this
     * UUID to another object or none.
     */
    static boolean notTheListedPlayer(Player player) {
        if (!(player instanceof ServerPlayer online)) {
            return false;
        }

        MinecraftServer server = online.level().getServer();
        return server == null || server.getPlayerList().getPlayer(online.getUUID()) != online;
    }
}
