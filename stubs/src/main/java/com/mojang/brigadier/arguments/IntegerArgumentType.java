// Stand-in for Mojang's Brigadier (com.mojang.brigadier.arguments): a whole-number argument, optionally bounded.
// Written from the project's calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class IntegerArgumentType implements ArgumentType<Integer> {

    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Takes everything up to the next space, so input like 12x fails here as an invalid
        // integer, whereas Brigadier's own parser reads only digits, '-' and '.', returns 12 and
        // leaves the cursor on the x.
        String token = reader.readWord();
        if (token.isEmpty()) {
            throw new CommandSyntaxException("Expected an integer", reader.getString(), start);
        }
        int value;
        try {
            value = Integer.parseInt(token);
        } catch (NumberFormatException notANumber) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Invalid integer '" + token + "'", reader.getString(), start);
        }
        if (value < minimum) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Integer must be at least " + minimum + ", found " + value,
                reader.getString(), start);
        }
        if (value > maximum) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Integer must be at most " + maximum + ", found " + value,
                reader.getString(), start);
        }
        return value;
    }
}
