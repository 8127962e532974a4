// Stand-in for NeoForge's EventBus (net.neoforged.bus): the event bus. A listener added as a plain lambda or
// method reference carries no runtime type, so it is offered each event, and the cast that fails at its first line
// (before any of its own code runs) marks the event as not its type. Written from the project's calls.
package net.neoforged.bus;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

public class EventBus implements IEventBus {

    private record Listener(Class<?> type, Consumer<Event> consumer, Set<Class<?>> refused) {
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        listeners.add(new Listener(Event.class, (Consumer<Event>) listener, ConcurrentHashMap.newKeySet()));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Class<T> type, Consumer<T> listener) {
        listeners.add(new Listener(type, (Consumer<Event>) listener, Set.of()));
    }

    @Override
    public <T extends Event> T post(T event) {
        for (Listener listener : listeners) {
            if (!listener.type().isInstance(event) || listener.refused().contains(event.getClass())) {
                continue;
            }
            try {
                listener.consumer().accept(event);
            } catch (ClassCastException e) {
                StackTraceElement[] trace = e.getStackTrace();
                // An empty trace is the JVM's shared exception for a cast that kept failing: that refusal again.
                if (trace.length > 0 && !trace[0].getClassName().equals(EventBus.class.getName())) {
                    throw e;
                }
                listener.refused().add(event.getClass());
            }
        }
        return event;
    }
}
