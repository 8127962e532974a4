package za.co.weldedor.nerocompanion.client.input.compat;

import org.lwjgl.glfw.GLFW;

/**
 * Backward-compatible key event carrying a platform-native key and modifiers.
 */
public record KeyEvent(int key, int scancode, int modifiers) {
    /** Returns whether this represents an escape key. */
    public boolean isEscape() {
        return key == GLFW.GLFW_KEY_ESCAPE;
    }

    /** Returns whether this represents a selection activator (enter, space or keypad enter). */
    public boolean isSelection() {
        // Keypad enter has its own key code, so it is listed apart from enter.
        return key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_KP_ENTER;
    }

    /** Returns whether this represents tab. */
    public boolean isCycleFocus() {
        // Modifiers are ignored, so shift-tab also matches.
        return key == GLFW.GLFW_KEY_TAB;
    }
}
