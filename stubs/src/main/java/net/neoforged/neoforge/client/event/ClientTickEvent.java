// Stand-in for NeoForge's ClientTickEvent (net.neoforged.neoforge.client.event): posted on the game bus around each
// client tick. Written from the project's calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {

    protected ClientTickEvent() {
    }

    /** After the client ticked. */
    public static class Post extends ClientTickEvent {
        public Post() {
        }
    }
}
