// Stand-in for Forge's EventBus (net.minecraftforge.eventbus.api.bus): the listeners of one event type.
// Written from the project's calls.
package net.minecraftforge.eventbus.api.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class EventBus<E> {

    private final List<Consumer<E>> listeners = new CopyOnWriteArrayList<>();

    public static <E> EventBus<E> create(Class<E> type) {
        return new EventBus<>();
    }

    /** The bus for {@code type} in {@code group} (the same bus each time). */
    public static <E> EventBus<E> create(BusGroup group, Class<E> type) {
        return group.bus(type);
    }

    public void addListener(Consumer<E> listener) {
        listeners.add(listener);
    }

    public E post(E event) {
        // Add order only; Forge orders listeners by priority first.
        listeners.forEach(listener -> listener.accept(event));
        return event;
    }
}
