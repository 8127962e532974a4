// Stand-in for Mojang's Brigadier (com.mojang.brigadier): the code a command node runs once its input is parsed.
// Written from the project's calls.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

@FunctionalInterface
public interface Command<S> {

    /** The usual "it worked" result. */
    int SINGLE_SUCCESS = 1;

    int run(CommandContext<S> context) throws CommandSyntaxException;
}
