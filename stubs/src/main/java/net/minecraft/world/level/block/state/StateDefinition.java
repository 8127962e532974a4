// Stand-in for Minecraft's StateDefinition (net.minecraft.world.level.block.state): the properties of a block and
// every combination of their values, made once as interned states. Written for Block (mod blocks add their
// properties in createBlockStateDefinition).
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinition<O, S> {

    /** Makes one state of {@code owner}; {@code table} will hold every state by its values once all are made. */
    @FunctionalInterface
    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values, Map<Map<Property<?>, Comparable<?>>, S> table);
    }

    private final List<S> states;

    private StateDefinition(List<S> states) {
        this.states = states;
    }

    /** The first state: every property at its first value. */
    public S any() {
        return states.get(0);
    }

    /** Collects the properties of one owner. */
    public static final class Builder<O, S> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... added) {
            for (Property<?> property : added) {
                // Only a repeated name is refused; Minecraft's builder also rejects malformed
                // names and properties with fewer than two values.
                if (properties.putIfAbsent(property.getName(), property) != null) {
                    throw new IllegalArgumentException("Duplicate property " + property.getName() + " on " + owner);
                }
            }
            return this;
        }

        public StateDefinition<O, S> create(Factory<O, S> factory) {
            List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
            combos.add(new LinkedHashMap<>());
            for (Property<?> property : properties.values()) {
                List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
                for (Map<Property<?>, Comparable<?>> combo : combos) {
                    for (Comparable<?> value : property.getPossibleValues()) {
                        Map<Property<?>, Comparable<?>> extended = new LinkedHashMap<>(combo);
                        extended.put(property, value);
                        next.add(extended);
                    }
                }
                combos = next;
            }
            Map<Map<Property<?>, Comparable<?>>, S> table = new HashMap<>();
            List<S> states = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combo : combos) {
                Map<Property<?>, Comparable<?>> values = Collections.unmodifiableMap(combo);
                S state = factory.create(owner, values, table);
                table.put(values, state);
                states.add(state);
            }
            return new StateDefinition<>(List.copyOf(states));
        }
    }
}
