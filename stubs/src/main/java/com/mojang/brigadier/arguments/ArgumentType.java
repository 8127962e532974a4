// Stand-in for Mojang's Brigadier (com.mojang.brigadier.arguments): the kind of value an argument node reads from
// the command line. Written from the project's calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {

    /** Reads one value at the reader's cursor and leaves the cursor just after it. */
    T parse(StringReader reader) throws CommandSyntaxException;
}
