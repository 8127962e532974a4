// Stand-in for Mojang's Brigadier (com.mojang.brigadier): holds the command tree, parses a command line against it
// (words, arguments, permission predicates), runs the matching command and proposes completions.
// Written from the project's calls.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {

    // How telling a failure is, when several branches of the tree fail at the same place.
    private static final int UNKNOWN = 0;
    private static final int REFUSED = 1;
    private static final int BAD_ARGUMENT = 2;
    private static final int INCOMPLETE = 3;

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Adds a top-level command; one registered again under the same word is merged into the first. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Parses {@code input} (no leading slash) for {@code source} and runs the command of the node where it ends.
     * Returns that command's result.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Failures failures = new Failures();
        Match<S> match = walk(root, new StringReader(input), source, new LinkedHashMap<>(), failures);
        if (match == null) {
            throw failures.best;
        }
        return match.node.getCommand().run(new CommandContext<>(source, match.arguments));
    }

    /**
     * The completions for the last word of {@code input} (the one being typed), from every node the source may
     * use at that place: literal words and the suggestions of argument nodes, kept when they start with what is
     * typed so far.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        List<CompletableFuture<Suggestions>> found = new ArrayList<>();
        List<Integer> starts = new ArrayList<>();
        collectSuggestions(root, new StringReader(input), source, new LinkedHashMap<>(), found, starts);
        return CompletableFuture.allOf(found.toArray(new CompletableFuture<?>[0])).thenApply(done -> {
            Set<String> texts = new LinkedHashSet<>();
            for (int i = 0; i < found.size(); i++) {
                String typed = input.substring(starts.get(i)).toLowerCase(Locale.ROOT);
                for (String text : found.get(i).join().getList()) {
                    // Every suggestion is filtered here by the typed prefix, ignoring case. In
                    // Brigadier the dispatcher merges them as given, and nodes and providers
                    // filter their own.
                    if (text.toLowerCase(Locale.ROOT).startsWith(typed)) {
                        texts.add(text);
                    }
                }
            }
            return new Suggestions(new ArrayList<>(texts));
        });
    }

    /**
     * Tries every usable child of {@code node} at the reader's cursor, depth first, literals before arguments.
     * Returns the first path that ends on a node with a command at the end of the line, or null after recording
     * why each branch failed.
     */
    private Match<S> walk(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments,
                          Failures failures) {
        String input = reader.getString();
        if (!reader.canRead()) {
            if (node.getCommand() != null) {
                return new Match<>(node, arguments);
            }
            String message = node == root ? "Empty command" : "Incomplete command, more is needed";
            int cursor = reader.getCursor();
            failures.add(INCOMPLETE, cursor, new CommandSyntaxException(message, input, cursor));
            return null;
        }
        if (node != root) {
            if (reader.peek() != ' ') {
                failures.add(UNKNOWN, reader.getCursor(), new CommandSyntaxException(
                    "Expected a space", input, reader.getCursor()));
                return null;
            }
            reader.skip();
        }
        int start = reader.getCursor();
        if (node.getChildren().isEmpty()) {
            failures.add(UNKNOWN, start, new CommandSyntaxException(
                "Unexpected text '" + input.substring(start) + "'", input, start));
            return null;
        }
        // Brigadier tries only the literal that matches the next word when one does, and otherwise
        // the arguments; this tries every child, falling back from literals to arguments.
        for (CommandNode<S> child : literalsFirst(node)) {
            reader.setCursor(start);
            boolean literal = child instanceof LiteralCommandNode;
            // Brigadier skips a child the source may not use before parsing it and records
            // nothing. Here the refusal is kept as a failure, and for a literal only after its
            // word has matched.
            if (!literal && !child.canUse(source)) {
                failures.add(REFUSED, start, refused(child, input, start));
                continue;
            }
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                child.parse(reader, childArguments);
            } catch (CommandSyntaxException e) {
                failures.add(literal ? UNKNOWN : BAD_ARGUMENT, start, e);
                continue;
            }
            if (literal && !child.canUse(source)) {
                failures.add(REFUSED, start, refused(child, input, start));
                continue;
            }
            Match<S> match = walk(child, reader, source, childArguments, failures);
            if (match != null) {
                return match;
            }
        }
        return null;
    }

    /**
     * Follows the fully typed words of the line; at the word that runs to the end of the line, asks each usable
     * child there for its suggestions.
     */
    private void collectSuggestions(CommandNode<S> node, StringReader reader, S source,
                                    Map<String, Object> arguments, List<CompletableFuture<Suggestions>> found,
                                    List<Integer> starts) {
        String input = reader.getString();
        int start = reader.getCursor();
        for (CommandNode<S> child : literalsFirst(node)) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            boolean parsed;
            try {
                child.parse(reader, childArguments);
                parsed = true;
            } catch (CommandSyntaxException e) {
                parsed = false;
            }
            if (parsed && reader.canRead() && reader.peek() == ' ') {
                reader.skip();
                collectSuggestions(child, reader, source, childArguments, found, starts);
            } else if (parsed ? !reader.canRead() : input.indexOf(' ', start) < 0) {
                try {
                    found.add(child.listSuggestions(new CommandContext<>(source, arguments), new SuggestionsBuilder()));
                    starts.add(start);
                } catch (CommandSyntaxException e) {
                    // A provider that cannot answer proposes nothing.
                }
            }
        }
    }

    private static <S> List<CommandNode<S>> literalsFirst(CommandNode<S> node) {
        List<CommandNode<S>> ordered = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof LiteralCommandNode) {
                ordered.add(child);
            }
        }
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof LiteralCommandNode)) {
                ordered.add(child);
            }
        }
        return ordered;
    }

    private static CommandSyntaxException refused(CommandNode<?> node, String input, int cursor) {
        return new CommandSyntaxException("Permission refused for '" + node.getName() + "'", input, cursor);
    }

    /** The node a parsed line ends on and the arguments read on the way. */
    private record Match<S>(CommandNode<S> node, Map<String, Object> arguments) {
    }

    /** Keeps the most telling failure: the furthest into the line, then the highest kind. */
    private static final class Failures {
        private CommandSyntaxException best;
        private int bestCursor = -1;
        private int bestKind = -1;

        void add(int kind, int cursor, CommandSyntaxException failure) {
            if (cursor > bestCursor || (cursor == bestCursor && kind > bestKind)) {
                best = failure;
                bestCursor = cursor;
                bestKind = kind;
            }
        }
    }
}
