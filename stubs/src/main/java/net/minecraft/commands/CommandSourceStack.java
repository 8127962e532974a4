// Stand-in for Minecraft's CommandSourceStack (net.minecraft.commands): who runs a command, where, with what
// permission, and where its feedback goes (the player's chat, or the server log). Written from the project's calls.
package net.minecraft.commands;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("command");

    private final MinecraftServer server;
    private final Vec3 position;
    private final @Nullable Entity entity;
    private final int permissionLevel;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, @Nullable Entity entity,
                              int permissionLevel) {
        this.server = server;
        this.position = position;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
    }

    /** The source a player's own commands run as. */
    public static CommandSourceStack of(ServerPlayer player) {
        return new CommandSourceStack(player.getServer(), player.level(), player.position(), player,
                player.getPermissionLevel());
    }

    public MinecraftServer getServer() {
        return server;
    }

    public @Nullable ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException("A player is required to run this command here", "", 0);
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /**
     * broadcastToAdmins is ignored in this stub; Minecraft also sends the message on to other
     * operators when it is true.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        send(message.get());
    }

    /**
     * A failure reaches the player styled like any other message here; Minecraft shows it in red.
     */
    public void sendFailure(Component message) {
        send(message);
    }

    private void send(Component message) {
        if (entity instanceof ServerPlayer player) {
            player.sendSystemMessage(message);
        } else {
            LOG.info(message.getString());
        }
    }
}
