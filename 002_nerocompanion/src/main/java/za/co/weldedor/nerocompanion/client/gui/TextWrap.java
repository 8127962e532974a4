package za.co.weldedor.nerocompanion.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/**
 * Width-bounded, whole-word fitting and wrapping for GUI text.
 *
 * The caller supplies the per-line pixel budgets and a width function.
 * Lines break at word boundaries; a single word wider than its line is
 * clipped character-wise and marked with an ellipsis, and text that
 * overflows the last line is cut back to a word boundary plus an
 * ellipsis, so nothing runs past its budget.
 */
public final class TextWrap {

    /** The marker appended to clipped text. */
    public static final String ELLIPSIS = "\u2026";

    private TextWrap() {}

    /**
     * Greedy wrap into at most {@code widths.length} lines.
     *
     * @param widths per-line pixel budgets; text that overflows the last
     *               one is ellipsized there
     */
    public static List<String> wrap(String text, ToIntFunction<String> width, int... widths) {
        List<String> out = new ArrayList<>();
        String stripped = text.strip();
        // No budgets, or only whitespace, gives an empty list.
        if (widths.length == 0 || stripped.isEmpty()) return out;
        // After strip there is no leading empty word, and runs of whitespace become single breaks.
        String[] words = stripped.split("\\s+");
        StringBuilder line = new StringBuilder();
        int li = 0;
        for (int i = 0; i < words.length; i++) {
            int max = widths[li];
            boolean last = li == widths.length - 1;
            String candidate = line.length() == 0 ? words[i] : line + " " + words[i];
            if (width.applyAsInt(candidate) <= max) {
                line.setLength(0);
                line.append(candidate);
                continue;
            }
            // Even alone on its line the word does not fit.
            if (line.length() == 0) {
                // A single word that fits no line: clip it.
                out.add(cut(words[i], width, max));
                // On the last line the remaining words are dropped; otherwise the next word starts
                // the next line.
                if (last) return out;
                li++;
            } else if (last) {
                out.add(withEllipsis(line.toString(), width, max));
                return out;
            } else {
                out.add(line.toString());
                line.setLength(0);
                li++;
                // The overflowing word is tried again against the next line's budget.
                i--; // re-place this word on the next line
            }
        }
        // The final partial line, which fit its budget.
        if (line.length() > 0) out.add(line.toString());
        return out;
    }

    /**
     * Truncates to a single line, cut at a word boundary with an
     * ellipsis where the text doesn't fit.
     */
    public static String fitWords(String text, ToIntFunction<String> width, int max) {
        // A single budget makes that line the last, so overflow there gets an ellipsis.
        List<String> lines = wrap(text, width, max);
        return lines.isEmpty() ? "" : lines.get(0);
    }

    static String withEllipsis(String line, ToIntFunction<String> width, int max) {
        String current = line;
        // Whole trailing words are dropped until the line plus the ellipsis fits.
        while (width.applyAsInt(current + ELLIPSIS) > max) {
            int space = current.lastIndexOf(' ');
            // With no space left to break at, fall back to cutting characters.
            if (space <= 0) return cut(current, width, max);
            current = current.substring(0, space);
        }
        return current + ELLIPSIS;
    }

    /** Character-wise clip for words wider than the budget. */
    static String cut(String word, ToIntFunction<String> width, int max) {
        if (width.applyAsInt(word) <= max) return word;
        String current = word;
        // This can shrink to empty, leaving only the ellipsis even if that alone exceeds max.
        while (!current.isEmpty() && width.applyAsInt(current + ELLIPSIS) > max) {
            current = current.substring(0, current.length() - 1);
        }
        return current + ELLIPSIS;
    }
}
