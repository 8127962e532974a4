package za.co.weldedor.nerocompanion.menu;

import java.util.OptionalInt;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;

/** Opens a menu for a player; the container id, or empty when no menu opened. */
public final class MenuOpener {

    private MenuOpener() {
    }

    public static OptionalInt open(ServerPlayer player, MenuProvider provider) {
        // An empty result means no menu opened, and is passed through for the caller to handle.
        return player.openMenu(provider);
    }
}
