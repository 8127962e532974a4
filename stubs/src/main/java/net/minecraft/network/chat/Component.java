// Stand-in for Minecraft's Component (net.minecraft.network.chat): a piece of chat text, literal or translated
// through the loaded language files. Written from the project's calls.
package net.minecraft.network.chat;

public interface Component {

    /** The text as a player reads it (translations resolved, siblings appended). */
    String getString();

    MutableComponent copy();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
