// Stand-in for the NeroLand core library's LinkEvent (za.co.weldedor.nerolandcore.link): one event published on the
// NeroLink bus, addressed to a player under a module's topic. Written from the project's calls.
package za.co.weldedor.nerolandcore.link;

import java.util.UUID;

import com.google.gson.JsonObject;

public record LinkEvent(String module, String topic, UUID player, JsonObject payload) {

    public static LinkEvent forPlayer(String module, String topic, UUID player, JsonObject payload) {
        return new LinkEvent(module, topic, player, payload == null ? new JsonObject() : payload.deepCopy());
    }
}
