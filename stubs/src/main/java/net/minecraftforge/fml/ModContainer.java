// Stand-in for Forge's ModContainer (net.minecraftforge.fml): one loaded mod, its mods-file entry and its own bus
// group (the "mod bus"). Written from the project's calls.
package net.minecraftforge.fml;

import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.forgespi.language.IModInfo;

public class ModContainer {

    private final IModInfo info;
    private final BusGroup modBusGroup;

    public ModContainer(IModInfo info) {
        this.info = info;
        this.modBusGroup = BusGroup.create(info.getModId());
    }

    public String getModId() {
        return info.getModId();
    }

    public IModInfo getModInfo() {
        return info;
    }

    public BusGroup getModBusGroup() {
        return modBusGroup;
    }

    @Override
    public String toString() {
        return "ModContainer[" + getModId() + "]";
    }
}
