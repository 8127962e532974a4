// Stand-in for Forge's BusGroup (net.minecraftforge.eventbus.api.bus): a named group of event buses, one per event
// type; each mod has its own group (its "mod bus"). Written from the project's calls.
package net.minecraftforge.eventbus.api.bus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BusGroup {

    private final String name;
    private final Map<Class<?>, EventBus<?>> buses = new ConcurrentHashMap<>();

    private BusGroup(String name) {
        this.name = name;
    }

    public static BusGroup create(String name) {
        return new BusGroup(name);
    }

    /** This group's bus for {@code type}, made on first use. */
    @SuppressWarnings("unchecked")
    <E> EventBus<E> bus(Class<E> type) {
        return (EventBus<E>) buses.computeIfAbsent(type, t -> new EventBus<>());
    }

    @Override
    public String toString() {
        return "BusGroup[" + name + "]";
    }
}
