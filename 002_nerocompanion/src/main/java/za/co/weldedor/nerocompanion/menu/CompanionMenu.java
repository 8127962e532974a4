package za.co.weldedor.nerocompanion.menu;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.registry.ModMenuTypes;

/**
 * The slotless menu behind the companion screen. The server side knows which companion it shows, so feedback can
 * be routed into the open screen; the screen itself reads everything from the companion snapshot.
 */
public class CompanionMenu extends AbstractContainerMenu {

    /**
     * Set only on the server. The client copy holds null.
     */
    private final @Nullable UUID companionId;

    /** The client side, made when the server opens the screen. */
    public CompanionMenu(int containerId, Inventory inventory) {
        // The cast picks the private constructor, since a bare null would also match the Inventory
        // one.
        this(containerId, (UUID) null);
    }

    private CompanionMenu(int containerId, @Nullable UUID companionId) {
        super(ModMenuTypes.COMPANION.get(), containerId);
        this.companionId = companionId;
    }

    /** Opens the companion screen for {@code companionId}. */
    public static MenuProvider provider(UUID companionId) {
        // Every open builds a fresh menu bound to this companion id.
        return new SimpleMenuProvider((id, inventory, player) -> new CompanionMenu(id, companionId),
                Component.translatable("gui.nerocompanion.companion.title"));
    }

    /** The companion shown; null on the client. */
    public @Nullable UUID companionId() {
        return companionId;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Stays open whatever the player's distance.
        return true;
    }
}
