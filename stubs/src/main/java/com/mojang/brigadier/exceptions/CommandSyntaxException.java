// Stand-in for Mojang's Brigadier (com.mojang.brigadier.exceptions): a command line that cannot be parsed or run,
// with the place in the line where it went wrong. Written from the project's calls.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String input;
    private final int cursor;

    /** {@code message} says what is wrong; {@code cursor} is where in {@code input} it starts. */
    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.input = input;
        this.cursor = cursor;
    }

    /** For example: {@code Unknown command word 'foo' at position 7 in "nscomp foo"}. */
    @Override
    public String getMessage() {
        return super.getMessage() + " at position " + cursor + " in \"" + input + "\"";
    }
}
