// Stand-in for Minecraft's FormattedCharSequence (net.minecraft.util): a run of text ready to draw, here one line
// as produced by Font.split. Styles are not kept. Written from the project's calls.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {

    FormattedCharSequence EMPTY = () -> "";

    /** The characters of this run, in order. */
    String plainText();

    static FormattedCharSequence forward(String text) {
        return () -> text;
    }
}
