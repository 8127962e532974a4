// Stand-in for the NeroLand core library's LinkActionHandler (za.co.weldedor.nerolandcore.link): carries out NeroLink
// actions of one module for one player. Written from the project's calls.
package za.co.weldedor.nerolandcore.link;

import java.util.List;
import java.util.UUID;

import com.google.gson.JsonObject;

public interface LinkActionHandler {

    String moduleId();

    List<String> actionIds();

    /** Whether the action may run while the player is offline. */
    boolean allowOffline(String actionId);

    LinkActionResult execute(UUID player, String actionId, JsonObject params);
}
