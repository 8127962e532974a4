// Stand-in for NeoForge's FMLCommonSetupEvent (net.neoforged.fml.event.lifecycle): posted on each mod bus once the
// registries are filled, for setup both dists share. Written from the project's calls.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Unlike NeoForge's event, it has no enqueueWork.
 */
public class FMLCommonSetupEvent extends Event implements IModBusEvent {
}
