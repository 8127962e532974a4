// Stand-in for Minecraft's EditBox (net.minecraft.client.gui.components): a one-line text field. A click inside
// focuses it (any button); while focused it takes typed characters at the cursor up to its maximum length, and
// Backspace, Delete, Left, Right, Home and End edit and move the cursor (InputConstants key codes).
// Written from the project's calls.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;

import org.jetbrains.annotations.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox implements GuiEventListener, Renderable {

    private final Font font;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean focused;
    private @Nullable Component hint;

    /**
     * The message argument is ignored in this stub, while Minecraft's EditBox keeps it as the
     * widget's message.
     */
    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this.font = font;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            setValue(value.substring(0, maxLength));
        }
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
    }

    public String getValue() {
        return value;
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public boolean isFocused() {
        return focused;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /**
     * Any mouse button focuses the box in this stub, while Minecraft's widgets take only the left
     * button.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!isMouseOver(event.x(), event.y())) {
            return false;
        }
        setFocused(true);
        cursor = Math.max(0, Math.min(value.length(),
                font.plainSubstrByWidth(value, (int) event.x() - x - 4).length()));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!focused) {
            return false;
        }
        // This stub has no text selection, so it handles no select-all, copy, cut, paste or
        // shift-selection keys, unlike Minecraft's EditBox.
        switch (event.key()) {
            case InputConstants.KEY_BACKSPACE -> {
                if (cursor > 0) {
                    value = value.substring(0, cursor - 1) + value.substring(cursor);
                    cursor--;
                }
            }
            case InputConstants.KEY_DELETE -> {
                if (cursor < value.length()) {
                    value = value.substring(0, cursor) + value.substring(cursor + 1);
                }
            }
            case InputConstants.KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case InputConstants.KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case InputConstants.KEY_HOME -> cursor = 0;
            case InputConstants.KEY_END -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        int c = event.codepoint();
        if (!focused || c < ' ' || c == 127 || c == '\u00a7') {
            return false;
        }
        String typed = new String(Character.toChars(c));
        if (value.length() + typed.length() <= maxLength) {
            value = value.substring(0, cursor) + typed + value.substring(cursor);
            cursor += typed.length();
        }
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (value.isEmpty() && !focused && hint != null) {
            graphics.text(font, hint, x + 4, y + (height - 8) / 2, 0xFF808080, false);
        } else {
            graphics.text(font, value, x + 4, y + (height - 8) / 2, 0xFFE0E0E0, true);
        }
    }
}
