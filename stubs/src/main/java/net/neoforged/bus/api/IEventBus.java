// Stand-in for NeoForge's IEventBus (net.neoforged.bus.api): listeners by event type, and posting.
// Written from the project's calls.
package net.neoforged.bus.api;

import java.util.function.Consumer;

public interface IEventBus {

    /** Adds a listener; the event type is the listener's parameter type. */
    <T extends Event> void addListener(Consumer<T> listener);

    /** Adds a listener for events of {@code type}. */
    <T extends Event> void addListener(Class<T> type, Consumer<T> listener);

    <T extends Event> T post(T event);
}
