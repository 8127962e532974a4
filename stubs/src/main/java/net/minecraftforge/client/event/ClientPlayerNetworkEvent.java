// Stand-in for Forge's ClientPlayerNetworkEvent (net.minecraftforge.client.event): the client joined or left a
// world. Written from the project's calls.
package net.minecraftforge.client.event;

import org.jetbrains.annotations.Nullable;

import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class ClientPlayerNetworkEvent {

    private ClientPlayerNetworkEvent() {
    }

    /** The client's player joined a world. */
    public record LoggingIn(LocalPlayer player) {
        public static final EventBus<LoggingIn> BUS = EventBus.create(LoggingIn.class);
    }

    /** The client is leaving its world. */
    public record LoggingOut(@Nullable LocalPlayer player) {
        public static final EventBus<LoggingOut> BUS = EventBus.create(LoggingOut.class);
    }
}
