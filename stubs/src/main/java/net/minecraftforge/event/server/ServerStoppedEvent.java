// Stand-in for Forge's ServerStoppedEvent (net.minecraftforge.event.server): the server has stopped.
// Written from the project's calls.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.bus.EventBus;

public record ServerStoppedEvent(MinecraftServer server) {

    public static final EventBus<ServerStoppedEvent> BUS = EventBus.create(ServerStoppedEvent.class);
}
