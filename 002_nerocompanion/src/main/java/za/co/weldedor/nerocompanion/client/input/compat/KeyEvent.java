package za.co.weldedor.nerocompanion.client.input.compat;

/**
 * Backward-compatible key event carrying a platform-native key and modifiers.
 */
public record KeyEvent(int key, int scancode, int modifiers) {
    /** Returns whether this represents an escape key. */
    public boolean isEscape() {
        return key == 256;
    }

    /** Returns whether this represents a selection activator (enter, space or keypad enter). */
    public boolean isSelection() {
        return key == 257 || key == 32 || key == 335;
    }

    /** Returns whether this represents tab. */
    public boolean isCycleFocus() {
        return key == 258;
    }
}
