// Stand-in for Mojang's Brigadier (com.mojang.brigadier.builder): the fluent part shared by literal and argument
// builders (children, permission predicate, command). Written from the project's calls.
package com.mojang.brigadier.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {

    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    protected Command<S> command;
    protected Predicate<S> requirement = source -> true;

    protected abstract T getThis();

    /** Builds this node together with every child added so far. */
    public abstract CommandNode<S> build();

    public T then(ArgumentBuilder<S, ?> child) {
        // Built only at build(); Brigadier's then() builds the child at once.
        children.add(child);
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    /** Gives {@code node} the built children; for subclasses' {@link #build()}. */
    protected <N extends CommandNode<S>> N withChildren(N node) {
        for (ArgumentBuilder<S, ?> child : children) {
            node.addChild(child.build());
        }
        return node;
    }
}
