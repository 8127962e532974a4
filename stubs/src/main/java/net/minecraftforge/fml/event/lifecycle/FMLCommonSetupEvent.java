// Stand-in for Forge's FMLCommonSetupEvent (net.minecraftforge.fml.event.lifecycle): posted on each mod's bus group
// once the registries are filled, for setup both dists share. Written from the project's calls.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.fml.event.IModBusEvent;

public class FMLCommonSetupEvent extends ParallelDispatchEvent implements IModBusEvent {
}
