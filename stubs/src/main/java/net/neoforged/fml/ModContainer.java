// Stand-in for NeoForge's ModContainer (net.neoforged.fml): one loaded mod, its mods-file entry and its own event
// bus (the "mod bus"). Written from the project's calls.
package net.neoforged.fml;

import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforgespi.language.IModInfo;

public class ModContainer {

    private final IModInfo info;
    private final IEventBus eventBus = new EventBus();

    public ModContainer(IModInfo info) {
        this.info = info;
    }

    public String getModId() {
        return info.getModId();
    }

    public IModInfo getModInfo() {
        return info;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    @Override
    public String toString() {
        return "ModContainer[" + getModId() + "]";
    }
}
