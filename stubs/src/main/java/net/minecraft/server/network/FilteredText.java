// Stand-in for Minecraft's FilteredText (net.minecraft.server.network): a player's text and what a chat filter left
// of it. Written from the project's calls.
package net.minecraft.server.network;

public record FilteredText(String raw, String filtered) {

    /** Text no filter changed. */
    public static FilteredText passThrough(String text) {
        return new FilteredText(text, text);
    }

    public boolean isFiltered() {
        return !raw.equals(filtered);
    }
}
