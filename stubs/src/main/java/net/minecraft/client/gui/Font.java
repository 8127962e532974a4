// Stand-in for Minecraft's Font (net.minecraft.client.gui): measures and wraps text. There are no glyphs here, so
// every character is measured as the same width (6 pixels, the usual width of the game's letters) and a line is
// 9 pixels high. Drawing is done (as nothing) by GuiGraphicsExtractor. Written from the project's calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {

    /** Pixels one character takes, spacing included. */
    public static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;

    /** How text drawn in the world shows through other geometry. */
    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }

    public int width(String text) {
        // Section-sign formatting codes are measured as characters here, while the game's Font
        // gives them no width.
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text.plainText());
    }

    /** The longest start of {@code text} no wider than {@code maxWidth}. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int fits = Math.max(0, maxWidth) / CHAR_WIDTH;
        int count = text.codePointCount(0, text.length());
        return count <= fits ? text : text.substring(0, text.offsetByCodePoints(0, fits));
    }

    /** {@code text} wrapped at spaces into lines no wider than {@code maxWidth} (a longer word is cut). */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (width(candidate) <= maxWidth) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (line.length() > 0) {
                    lines.add(FormattedCharSequence.forward(line.toString()));
                    line.setLength(0);
                }
                String rest = word;
                while (width(rest) > maxWidth && maxWidth >= CHAR_WIDTH) {
                    String head = plainSubstrByWidth(rest, maxWidth);
                    lines.add(FormattedCharSequence.forward(head));
                    rest = rest.substring(head.length());
                }
                line.append(rest);
            }
            lines.add(FormattedCharSequence.forward(line.toString()));
        }
        return lines;
    }
}
