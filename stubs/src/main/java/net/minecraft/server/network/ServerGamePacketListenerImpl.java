// Stand-in for Minecraft's ServerGamePacketListenerImpl (net.minecraft.server.network): a player's connection.
// Nothing goes over a network: what the server sends is handed to the listeners a run attaches (the in-process
// client, the example's printer, a test). Written from the project's calls.
package net.minecraft.server.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class ServerGamePacketListenerImpl {

    private final List<Consumer<Object>> listeners = new CopyOnWriteArrayList<>();

    public void send(Object packet) {
        listeners.forEach(listener -> listener.accept(packet));
    }

    public void addListener(Consumer<Object> listener) {
        listeners.add(listener);
    }
}
