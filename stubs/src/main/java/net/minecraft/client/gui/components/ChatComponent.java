// Stand-in for Minecraft's ChatComponent (net.minecraft.client.gui.components): the chat box. Keeps the last 100
// messages (newest last) so a run can read what the player was told. Written from the project's calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {

    private static final int KEPT = 100;

    private final List<Component> messages = new ArrayList<>();

    public void addMessage(Component message) {
        // Appended last here, while the game inserts the newest message first.
        messages.add(message);
        if (messages.size() > KEPT) {
            messages.remove(0);
        }
        org.slf4j.LoggerFactory.getLogger("Chat").info("[CHAT] {}", message.getString());
    }

    /** The kept messages, oldest first. */
    public List<Component> messages() {
        return List.copyOf(messages);
    }
}
