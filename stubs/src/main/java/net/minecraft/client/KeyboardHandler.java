// Stand-in for Minecraft's KeyboardHandler (net.minecraft.client): key presses and typed characters reaching the
// client. With a screen open they go to the screen; otherwise a press clicks every registered key binding on that key
// (and key 290, F1, hides or shows the HUD). Key codes are whatever the run presses; the stand-in's own screens and
// text box read InputConstants codes. Written from the project's calls (and for runs that act as the player).
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

public class KeyboardHandler {

    private static final int KEY_F1 = 290;

    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Presses {@code key}. Returns whether the screen (when one is open) took it, or any binding was clicked. */
    public boolean keyPress(int key) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            return screen.keyPressed(new KeyEvent(key, 0, 0));
        }
        if (key == KEY_F1) {
            minecraft.options.hideGui = !minecraft.options.hideGui;
            return true;
        }
        boolean clicked = false;
        for (KeyMapping mapping : minecraft.options.keyMappings()) {
            if (mapping.getKey() == key && key != -1) {
                mapping.press();
                clicked = true;
            }
        }
        return clicked;
    }

    /** Types one character into the open screen. */
    public boolean charTyped(int codepoint) {
        Screen screen = minecraft.gui.screen();
        return screen != null && screen.charTyped(new CharacterEvent(codepoint, 0));
    }

    /** Types {@code text} into the open screen, character by character. */
    public void type(String text) {
        text.codePoints().forEach(this::charTyped);
    }
}
