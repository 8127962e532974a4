// Stand-in for Mojang's Brigadier (com.mojang.brigadier.arguments): a text argument, either one word or the whole
// rest of the line. Written from the project's calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {

    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    /** One word: everything up to the next space. */
    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    /** Everything left on the line, spaces included (may be empty). */
    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (greedy) {
            return reader.readToEnd();
        }
        int start = reader.getCursor();
        String word = reader.readWord();
        // An empty word throws here; Brigadier's word() returns it without error.
        if (word.isEmpty()) {
            throw new CommandSyntaxException("Expected a word", reader.getString(), start);
        }
        return word;
    }
}
