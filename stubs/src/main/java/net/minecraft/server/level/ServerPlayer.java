// Stand-in for Minecraft's ServerPlayer (net.minecraft.server.level): a connected player on the server, with a game
// mode, a permission level, chat, menus, a text filter and advancements. Written from the project's calls.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.network.TextFilter;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {

    private final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl();
    /**
     * Null means no menu is open here; in Minecraft this field falls back to the player's
     * inventory menu instead.
     */
    public @Nullable AbstractContainerMenu containerMenu;
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private ClientInformation clientInformation = ClientInformation.createDefault();
    private int permissionLevel;
    private int containerCounter;
    private long lastActionTime = System.currentTimeMillis();

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID id, String name) {
        super(level, id, name);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        setGameMode(GameType.SURVIVAL);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    public void setGameMode(GameType mode) {
        gameMode.setGameModeForPlayer(mode);
        getAbilities().apply(mode);
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(int level) {
        this.permissionLevel = level;
    }

    // ---- chat ----

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        connection.send(new ClientboundSystemChatPacket(message, overlay));
    }

    public TextFilter getTextFilter() {
        return TextFilter.DUMMY;
    }

    public ClientInformation clientInformation() {
        return clientInformation;
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    /**
     * Set once at construction and not updated here; Minecraft resets it whenever the player acts.
     */
    public long getLastActionTime() {
        return lastActionTime;
    }

    // ---- menus ----

    /** Opens the provider's menu and tells the client to show its screen; empty when no menu was made. */
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        if (containerMenu != null) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        containerMenu = menu;
        connection.send(new ClientboundOpenScreenPacket(containerCounter, menu.getType(), provider.getDisplayName()));
        menu.setSynchronizer((m, id, value) -> connection.send(new ClientboundContainerSetDataPacket(m.containerId, id, value)));
        menu.broadcastChanges();
        return OptionalInt.of(containerCounter);
    }

    /**
     * No close packet goes to the client here, unlike Minecraft.
     */
    public void closeContainer() {
        if (containerMenu != null) {
            containerMenu.removed(this);
        }
        containerMenu = null;
    }

    @Override
    public void tick() {
        super.tick();
        if (containerMenu != null && !containerMenu.stillValid(this)) {
            closeContainer();
        }
        if (containerMenu != null) {
            containerMenu.broadcastChanges();
        }
    }
}
