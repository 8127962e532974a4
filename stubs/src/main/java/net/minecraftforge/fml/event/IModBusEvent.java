// Stand-in for Forge's IModBusEvent (net.minecraftforge.fml.event): marks the events posted on the mods' own bus
// groups rather than the game's; each such event's bus in a group is IModBusEvent.getBus(group, type).
// Written from the project's calls.
package net.minecraftforge.fml.event;

import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;

public interface IModBusEvent {

    static <T extends IModBusEvent> EventBus<T> getBus(BusGroup busGroup, Class<T> type) {
        return EventBus.create(busGroup, type);
    }
}
