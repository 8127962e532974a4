// Stand-in for Forge's FMLClientSetupEvent (net.minecraftforge.fml.event.lifecycle): posted on each mod's bus group
// once the registries are filled, for setup only the client does. Posted by the client stand-in (Minecraft.setup).
// Written from the project's calls (by the client helper).
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;
import net.minecraftforge.fml.event.IModBusEvent;

public class FMLClientSetupEvent extends ParallelDispatchEvent implements IModBusEvent {

    public static EventBus<FMLClientSetupEvent> getBus(BusGroup busGroup) {
        return IModBusEvent.getBus(busGroup, FMLClientSetupEvent.class);
    }
}
