package za.co.weldedor.nerocompanion.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Single point of contact with Minecraft's screen management, HUD visibility and
 * {@link LocalPlayer} overlay messages.
 */
public final class Screens {

    private Screens() {
    }

    /** The open screen, or {@code null} when the game is showing the world. */
    @Nullable
    public static Screen current() {
        // Each call reads the client instance afresh instead of keeping a reference.
        Minecraft mc = Minecraft.getInstance();
        return mc.gui.screen();
    }

    /** Open {@code screen}, or close the current one if {@code screen} is {@code null}. */
    public static void set(@Nullable Screen screen) {
        Minecraft mc = Minecraft.getInstance();
        mc.gui.setScreen(screen);
    }

    /** Whether the player has the HUD hidden. */
    public static boolean guiHidden() {
        Minecraft mc = Minecraft.getInstance();
        // This is the player's own HUD toggle; setGuiHidden changes the same state.
        return mc.gui.hud.isHidden();
    }

    /** Hide or show the HUD. */
    public static void setGuiHidden(boolean hidden) {
        Minecraft.getInstance().gui.hud.setHidden(hidden);
    }

    /** Add {@code text} to the chat. */
    public static void chat(Component text) {
        Minecraft.getInstance().gui.getChat().addMessage(text);
    }

    /** Show {@code text} in the action-bar overlay; does nothing without a player. */
    public static void actionBar(Component text) {
        LocalPlayer player = Minecraft.getInstance().player;
        // The client has no local player outside a world, for example on the title screen.
        if (player == null) return;
        player.sendOverlayMessage(text);
    }
}
