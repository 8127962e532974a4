// Stand-in for Mojang's Brigadier (com.mojang.brigadier.context): what a running command sees, the source that
// sent it and the arguments parsed from its line. Written from the project's calls.
package com.mojang.brigadier.context;

import java.util.Map;

public class CommandContext<S> {

    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = Map.copyOf(arguments);
    }

    public S getSource() {
        return source;
    }

    /** The parsed value of the argument {@code name}; {@code int.class} and {@code Integer.class} both work. */
    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No argument '" + name + "' in this command");
        }
        // Only int.class is boxed here; Brigadier boxes every primitive class.
        Class<?> boxed = type == int.class ? Integer.class : type;
        if (!boxed.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is a " + value.getClass().getSimpleName()
                + ", not a " + type.getSimpleName());
        }
        @SuppressWarnings("unchecked")
        V typed = (V) value;
        return typed;
    }
}
