package za.co.weldedor.nerocompanion.client.emote;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/**
 * A line of text for a bubble, wrapped, translated and measured once rather than for every frame it
 * shows. Used when the emote sheet is missing.
 */
public final class BubbleText {
    /** Wide enough to need wrapping, narrow enough that the panel stays over the companion's shoulders. */
    public static final int MAX_WIDTH_PX = 100;

    /** Lines past this are cut off. */
    public static final int MAX_LINES = 3;

    /** World units per text pixel. */
    public static final float SCALE = 0.016F;

    /**
     * The wrapped pieces of one line, plus the panel dimensions they were laid out for - the draw and the
     * quad must agree exactly, and deriving both from one layout is what keeps them from drifting apart.
     */
    public record Layout(List<FormattedCharSequence> lines, int widthPx, int heightPx) {
    }

    /** A per-bubble cache slot. Single-threaded (the client tick and the client render thread), so no lock. */
    public static final class Holder {
        /**
         * Null until the first get, so nothing is laid out for a bubble that never draws text.
         */
        @Nullable
        private Layout layout;

        /**
         * The first key fixes the layout, and later calls return it whatever key they pass. One
         * holder must therefore serve one key.
         */
        Layout get(String key) {
            Layout l = this.layout;
            if (l == null) {
                l = BubbleText.layout(key);
                this.layout = l;
            }
            return l;
        }
    }

    private BubbleText() {
    }

    static Layout layout(String key) {
        Font font = Minecraft.getInstance().font;
        List<FormattedCharSequence> lines = font.split(Component.translatable(key), MAX_WIDTH_PX);
        // subList is a view of the split result. The copyOf below turns it into a fixed list.
        if (lines.size() > MAX_LINES) {
            lines = lines.subList(0, MAX_LINES);
        }
        int widest = 0;
        for (FormattedCharSequence line : lines) {
            widest = Math.max(widest, font.width(line));
        }
        // The height drops the gap under the last row. For example, 2 lines with a line height of
        // 9 give 17 px.
        return new Layout(List.copyOf(lines), widest, lines.size() * font.lineHeight - 1);
    }
}
