// Stand-in for Forge's TickEvent (net.minecraftforge.event): events around each tick. Written from the project's calls.
package net.minecraftforge.event;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class TickEvent {

    private TickEvent() {
    }

    /** Server tick events. */
    public static final class ServerTickEvent {
        private ServerTickEvent() {
        }

        /** After the levels ticked. */
        public record Post(MinecraftServer server) {
            public static final EventBus<Post> BUS = EventBus.create(Post.class);
        }
    }

    // (added by client helper)
    /** Client tick events. */
    public static final class ClientTickEvent {
        private ClientTickEvent() {
        }

        /** After the client ticked. */
        public record Post() {
            public static final EventBus<Post> BUS = EventBus.create(Post.class);
        }
    }
}
