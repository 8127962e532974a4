// Stand-in for NeoForge's NeoForge (net.neoforged.neoforge.common): the game event bus. Written from the project's calls.
package net.neoforged.neoforge.common;

import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {

    public static final IEventBus EVENT_BUS = new EventBus();

    private NeoForge() {
    }
}
