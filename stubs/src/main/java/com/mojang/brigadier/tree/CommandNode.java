// Stand-in for Mojang's Brigadier (com.mojang.brigadier.tree): one node of the command tree, with its children,
// the predicate a source must pass to use it and the command run when the line ends here.
// Written from the project's calls.
package com.mojang.brigadier.tree;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public abstract class CommandNode<S> {

    private final String name;
    private final Predicate<S> requirement;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;

    protected CommandNode(String name, Command<S> command, Predicate<S> requirement) {
        this.name = name;
        this.command = command;
        this.requirement = requirement;
    }

    public String getName() {
        return name;
    }

    /** The command run when the line ends at this node, or null. */
    public Command<S> getCommand() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public Collection<CommandNode<S>> getChildren() {
        return Collections.unmodifiableCollection(children.values());
    }

    /** Adds a child; a second child of the same name is merged into the first. */
    public void addChild(CommandNode<S> node) {
        // Brigadier throws when the node added is a RootCommandNode; this stub accepts it.
        CommandNode<S> existing = children.get(node.getName());
        if (existing == null) {
            children.put(node.getName(), node);
            return;
        }
        if (node.command != null) {
            existing.command = node.command;
        }
        for (CommandNode<S> grandchild : node.getChildren()) {
            existing.addChild(grandchild);
        }
    }

    /**
     * Reads this node's part of the line at the reader's cursor, putting any parsed value into
     * {@code arguments}; throws if the text there does not fit this node.
     */
    public abstract void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException;

    /** Proposes texts for this node when it is the word being typed. */
    public abstract CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context,
        SuggestionsBuilder builder) throws CommandSyntaxException;
}
