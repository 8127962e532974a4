// Stand-in for Minecraft's AbstractContainerMenu (net.minecraft.world.inventory): the server or client side of an
// open screen, numbered by its container id, with int data values kept in step from server to client.
// Written from the project's calls (the project's menus have no slots).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {

    /** One data value: index {@code index} of {@code data}. */
    private record DataSlot(ContainerData data, int index) {
    }

    private final @Nullable MenuType<?> menuType;
    public final int containerId;
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final List<Integer> sentValues = new ArrayList<>();
    private @Nullable ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return menuType;
    }

    /** Shift-click on a slot: what moved (EMPTY when nothing). */
    public abstract ItemStack quickMoveStack(Player player, int slot);

    /** Whether the player may keep it open; the server closes it when not. */
    public abstract boolean stillValid(Player player);

    /** The menu was closed. */
    public void removed(Player player) {
    }

    // ---- data values ----

    /** Adds every value of {@code data} as this menu's next data values. */
    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) {
            dataSlots.add(new DataSlot(data, i));
            sentValues.add(null);
        }
    }

    /** A value arrived from the server (client side). */
    public void setData(int id, int value) {
        DataSlot slot = dataSlots.get(id);
        slot.data().set(slot.index(), value);
    }

    /** Where the server side sends its changed values. */
    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        // Minecraft sends every value at once here; this stub only forgets what was sent, so the
        // next broadcastChanges sends them all.
        for (int i = 0; i < sentValues.size(); i++) {
            sentValues.set(i, null);
        }
    }

    /** Sends every data value that changed since it was last sent (all of them the first time). */
    public void broadcastChanges() {
        if (synchronizer == null) {
            return;
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            DataSlot slot = dataSlots.get(i);
            int value = slot.data().get(slot.index());
            Integer sent = sentValues.get(i);
            if (sent == null || sent != value) {
                sentValues.set(i, value);
                synchronizer.sendDataChange(this, i, value);
            }
        }
    }
}
