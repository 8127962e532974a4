// Stand-in for Minecraft's LocalPlayer (net.minecraft.client.player): the client's own player, the client side of
// the logged-in ServerPlayer (same id, UUID and name). Each client tick it is kept in step with its server player
// the way the game's packets keep them: a move on either side reaches the other (the server's teleports to the
// client, the client's own moves to the server), and the inventory, held items, health, sneaking and game mode come
// from the server. Its item use is its own, as on a real client: the held item's client half (use, onUseTick,
// releaseUsing on the client level) runs here. The menu it has open is the client side of the server's.
// Written from the project's calls.
package net.minecraft.client.player;

import org.jetbrains.annotations.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class LocalPlayer extends Player {

    private final Minecraft minecraft;
    private final ServerPlayer server;
    public final ClientPacketListener connection;
    /** The client side of the menu the server has open for this player, or null. */
    public @Nullable AbstractContainerMenu containerMenu;
    private boolean synced;
    private double sentX;
    private double sentY;
    private double sentZ;
    private float sentYRot;
    private float sentXRot;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ServerPlayer server, ClientPacketListener connection) {
        super(level, server.getUUID(), server.getScoreboardName());
        this.minecraft = minecraft;
        this.server = server;
        this.connection = connection;
        syncWithServer();
    }

    /** The server player this client plays as. */
    public ServerPlayer serverPlayer() {
        return server;
    }

    @Override
    public int getId() {
        return server.getId();
    }

    @Override
    public boolean isCreative() {
        return server.isCreative();
    }

    @Override
    public boolean isSpectator() {
        return server.isSpectator();
    }

    /** Shows {@code message} above the hotbar. */
    public void sendOverlayMessage(Component message) {
        minecraft.gui.setOverlayMessage(message, false);
    }

    /** Closes the open menu here and on the server, and its screen. */
    public void closeContainer() {
        AbstractContainerMenu menu = containerMenu;
        containerMenu = null;
        if (menu != null && server.containerMenu != null && server.containerMenu.containerId == menu.containerId) {
            server.closeContainer();
        }
        minecraft.gui.setScreen(null);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    // ---- ticking ----

    @Override
    public void tick() {
        syncWithServer();
        super.tick();
    }

    /** The client moves nothing by itself here: movement is the server player's (see syncWithServer). */
    @Override
    public void aiStep() {
    }

    /**
     * One exchange with the server: a side whose position or facing changed since the last exchange wins (the
     * server when both did); then inventory, equipment, health, sneaking come from the server.
     */
    public void syncWithServer() {
        boolean serverMoved = !synced || server.getX() != sentX || server.getY() != sentY || server.getZ() != sentZ
                || server.getYRot() != sentYRot || server.getXRot() != sentXRot;
        boolean clientMoved = getX() != sentX || getY() != sentY || getZ() != sentZ
                || getYRot() != sentYRot || getXRot() != sentXRot;
        if (serverMoved) {
            if (!synced) {
                snapTo(server.getX(), server.getY(), server.getZ(), server.getYRot(), server.getXRot());
            } else {
                setPos(server.getX(), server.getY(), server.getZ());
                setYRot(server.getYRot());
                setXRot(server.getXRot());
            }
        } else if (clientMoved) {
            server.setPos(getX(), getY(), getZ());
            server.setYRot(getYRot());
            server.setXRot(getXRot());
            server.setYHeadRot(getYRot());
        }
        setYHeadRot(getYRot());
        // Body rotation is copied from the server player here; Minecraft's client turns the body
        // itself each tick.
        yBodyRot = server.yBodyRot;
        synced = true;
        sentX = getX();
        sentY = getY();
        sentZ = getZ();
        sentYRot = getYRot();
        sentXRot = getXRot();
        if (level() != minecraft.level && minecraft.level != null) {
            setLevel(minecraft.level);
        }

        Inventory mine = getInventory();
        Inventory theirs = server.getInventory();
        for (int slot = 0; slot < theirs.getContainerSize() && slot < mine.getContainerSize(); slot++) {
            ItemStack stack = theirs.getItem(slot);
            if (!same(mine.getItem(slot), stack)) {
                mine.setItem(slot, stack.copy());
            }
        }
        mine.setSelectedSlot(theirs.getSelectedSlot());
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot != EquipmentSlot.MAINHAND && !same(getItemBySlot(slot), server.getItemBySlot(slot))) {
                setItemSlot(slot, server.getItemBySlot(slot).copy());
            }
        }
        setHealth(server.getHealth());
        setShiftKeyDown(server.isShiftKeyDown());
    }

    private static boolean same(ItemStack a, ItemStack b) {
        return ItemStack.isSameItemSameComponents(a, b) && a.getCount() == b.getCount();
    }
}
