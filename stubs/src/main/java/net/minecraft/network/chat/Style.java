// Stand-in for Minecraft's Style (net.minecraft.network.chat): colour and emphasis of a text. Written from the project's calls.
package net.minecraft.network.chat;

import org.jetbrains.annotations.Nullable;

import net.minecraft.ChatFormatting;

public record Style(@Nullable Integer color, boolean bold, boolean italic, boolean underlined) {

    public static final Style EMPTY = new Style(null, false, false, false);

    public Style withColor(int rgb) {
        return new Style(rgb, bold, italic, underlined);
    }

    public Style withColor(ChatFormatting format) {
        return format.isColor() ? withColor(format.getColor()) : this;
    }

    public Style withBold(boolean value) {
        return new Style(color, value, italic, underlined);
    }

    public Style withItalic(boolean value) {
        return new Style(color, bold, value, underlined);
    }

    public Style withUnderlined(boolean value) {
        return new Style(color, bold, italic, value);
    }

    public Style applyFormat(ChatFormatting format) {
        return switch (format) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case UNDERLINE -> withUnderlined(true);
            case RESET -> EMPTY;
            default -> withColor(format);
        };
    }
}
