// Stand-in for Forge's FMLJavaModLoadingContext (net.minecraftforge.fml.javafmlmod): what the loader hands a Java
// mod's constructor: its container and its bus group. Written from the project's calls.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.ModContainer;

public class FMLJavaModLoadingContext {

    private final ModContainer container;

    public FMLJavaModLoadingContext(ModContainer container) {
        this.container = container;
    }

    public BusGroup getModBusGroup() {
        return container.getModBusGroup();
    }
}
