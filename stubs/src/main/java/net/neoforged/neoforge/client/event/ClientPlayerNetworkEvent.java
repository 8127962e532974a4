// Stand-in for NeoForge's ClientPlayerNetworkEvent (net.neoforged.neoforge.client.event): the client joined or left
// a world; posted on the game bus. Written from the project's calls.
package net.neoforged.neoforge.client.event;

import org.jetbrains.annotations.Nullable;

import net.minecraft.client.player.LocalPlayer;
import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {

    /**
     * The player is dropped; NeoForge's event keeps it for getPlayer.
     */
    protected ClientPlayerNetworkEvent(@Nullable LocalPlayer player) {
    }

    /** The client's player joined a world. */
    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn(LocalPlayer player) {
            super(player);
        }
    }

    /** The client is leaving its world. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(@Nullable LocalPlayer player) {
            super(player);
        }
    }
}
