// Stand-in for Minecraft's MenuScreens (net.minecraft.client.gui.screens): which screen shows a menu of each menu
// type. When the server opens a menu, the client makes its side of the menu from the type and opens the registered
// screen on it. Written from the project's calls (Forge registers here; NeoForge's RegisterMenuScreensEvent too).
package net.minecraft.client.gui.screens;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public final class MenuScreens {

    /** Makes the screen for one menu. */
    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }

    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new ConcurrentHashMap<>();

    private MenuScreens() {
    }

    public static <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> type,
                                                                                   ScreenConstructor<M, U> factory) {
        SCREENS.put(type, factory);
    }

    /** Whether a screen is registered for {@code type}. */
    public static boolean has(MenuType<?> type) {
        return SCREENS.containsKey(type);
    }

    /**
     * The server opened menu {@code containerId} of {@code type}: make the client's menu and open its screen.
     * Returns the screen, or null (and logs) when no screen is registered for the type.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static @Nullable Screen create(MenuType<?> type, Minecraft minecraft, int containerId, Component title) {
        ScreenConstructor factory = SCREENS.get(type);
        if (factory == null || minecraft.player == null) {
            org.slf4j.LoggerFactory.getLogger("MenuScreens").warn("No screen registered for menu type {}", type);
            return null;
        }
        Inventory inventory = minecraft.player.getInventory();
        AbstractContainerMenu menu = type.create(containerId, inventory);
        Screen screen = (Screen) factory.create(menu, inventory, title);
        minecraft.player.containerMenu = menu;
        minecraft.gui.setScreen(screen);
        return screen;
    }
}
