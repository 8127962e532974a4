// Stand-in for Minecraft's Gui (net.minecraft.client.gui): what is shown over the world: the open screen, the chat,
// the action-bar message and the HUD layers the loaders' GUI layer events add. Written from the project's calls.
package net.minecraft.client.gui;

import org.jetbrains.annotations.Nullable;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class Gui {

    /** How long an action-bar message stays up, in client ticks. */
    private static final int OVERLAY_TICKS = 60;

    /** Whether the HUD is shown (hidden like the F1 key hides it). */
    public final class Hud {
        public boolean isHidden() {
            return minecraft.options.hideGui;
        }

        public void setHidden(boolean hidden) {
            minecraft.options.hideGui = hidden;
        }
    }

    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    private final ChatComponent chat = new ChatComponent();
    private final LayeredDraw layers = new LayeredDraw();
    private @Nullable Screen screen;
    private @Nullable Component overlayMessage;
    private int overlayMessageTime;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    // ---- screens ----

    /** The open screen, or null when the world is showing. */
    public @Nullable Screen screen() {
        return screen;
    }

    /** Opens {@code next} (null shows the world again); the screen it replaces is told it was removed. */
    public void setScreen(@Nullable Screen next) {
        Screen previous = screen;
        // Null only clears the screen here; the game opens the title screen instead when no world
        // is loaded.
        screen = next;
        if (previous != null && previous != next) {
            previous.removed();
        }
        if (next != null) {
            next.init(minecraft, minecraft.guiWidth(), minecraft.guiHeight());
        }
    }

    // ---- chat and action bar ----

    public ChatComponent getChat() {
        return chat;
    }

    public void setOverlayMessage(Component message, boolean animate) {
        // The animate flag is dropped here; the game uses it to cycle the message's colour.
        overlayMessage = message;
        overlayMessageTime = OVERLAY_TICKS;
    }

    /** The last action-bar message shown (it stays readable after it faded), or null when there was none. */
    public @Nullable Component overlayMessage() {
        return overlayMessage;
    }

    // ---- HUD ----

    /** The HUD layers, drawn in order each frame. */
    public LayeredDraw layers() {
        return layers;
    }

    public void tick() {
        if (overlayMessageTime > 0) {
            overlayMessageTime--;
        }
    }

    /** Draws the HUD layers; each layer looks at hud.isHidden() itself. */
    public void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        layers.render(graphics, deltaTracker);
    }
}
