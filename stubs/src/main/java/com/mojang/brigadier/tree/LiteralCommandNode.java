// Stand-in for Mojang's Brigadier (com.mojang.brigadier.tree): a node matching one fixed word, such as "nscomp" or
// "spawn". Written from the project's calls.
package com.mojang.brigadier.tree;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public class LiteralCommandNode<S> extends CommandNode<S> {

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(literal, command, requirement);
    }

    @Override
    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        int start = reader.getCursor();
        String word = reader.readWord();
        if (!word.equals(getName())) {
            reader.setCursor(start);
            throw new CommandSyntaxException(word.isEmpty() ? "Expected a command word"
                : "Unknown command word '" + word + "'", reader.getString(), start);
        }
    }

    @Override
    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // Always proposes the literal, whatever has been typed so far, unlike Brigadier, which
        // proposes it only when it starts with the lower-cased remaining input and otherwise
        // returns no suggestions.
        return builder.suggest(getName()).buildFuture();
    }
}
