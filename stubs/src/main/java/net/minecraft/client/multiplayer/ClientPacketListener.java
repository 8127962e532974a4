// Stand-in for Minecraft's ClientPacketListener (net.minecraft.client.multiplayer): the client's end of its
// connection. What the server sends the player arrives here and is applied on the client thread: chat and
// action-bar messages, a menu the server opened (its screen opens), the open menu's data values. Commands the player
// types go to the client's own commands first (the loaders' client commands) and otherwise to the server.
// Written from the project's calls.
package net.minecraft.client.multiplayer;

import java.util.function.Supplier;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {

    private final Minecraft minecraft;
    private final ServerPlayer server;
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    private volatile boolean open = true;

    public ClientPacketListener(Minecraft minecraft, ServerPlayer server) {
        this.minecraft = minecraft;
        this.server = server;
        server.connection.addListener(packet -> {
            if (open) {
                minecraft.execute(() -> handle(packet));
            }
        });
    }

    /** The client's own commands (filled by the loaders' client command events). */
    public CommandDispatcher<CommandSourceStack> clientCommands() {
        return clientCommands;
    }

    /** Stops taking packets (the client left). */
    public void close() {
        open = false;
    }

    private void handle(Object packet) {
        if (!open) {
            return;
        }
        LocalPlayer player = minecraft.player;
        // Packets of other kinds are ignored in this stub; Minecraft's listener handles each kind
        // the server sends.
        if (packet instanceof ClientboundSystemChatPacket chat) {
            if (chat.overlay()) {
                minecraft.gui.setOverlayMessage(chat.content(), false);
            } else {
                minecraft.gui.getChat().addMessage(chat.content());
            }
        } else if (packet instanceof ClientboundOpenScreenPacket screen) {
            MenuScreens.create(screen.type(), minecraft, screen.containerId(), screen.title());
        } else if (packet instanceof ClientboundContainerSetDataPacket data) {
            if (player != null && player.containerMenu != null
                    && player.containerMenu.containerId == data.containerId()) {
                player.containerMenu.setData(data.id(), data.value());
            }
        }
    }

    /**
     * Runs a command line the player typed (with or without its slash): as a client command when the client's
     * commands know the whole line, else on the server as the player.
     */
    public void sendCommand(String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            clientCommands.execute(command, clientSource());
            return;
        } catch (CommandSyntaxException notClient) {
            // Not a client command: the server's.
        } catch (RuntimeException e) {
            minecraft.gui.getChat().addMessage(Component.literal("Client command failed: " + e));
            return;
        }
        server.getServer().getCommands().performPrefixedCommand(CommandSourceStack.of(server), command);
    }

    /** Where client commands run: as the player, their feedback straight into the client's chat. */
    private CommandSourceStack clientSource() {
        return new CommandSourceStack(server.getServer(), server.level(), server.position(), server,
                server.getPermissionLevel()) {
            @Override
            public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
                minecraft.gui.getChat().addMessage(message.get());
            }

            @Override
            public void sendFailure(Component message) {
                minecraft.gui.getChat().addMessage(message);
            }
        };
    }
}
