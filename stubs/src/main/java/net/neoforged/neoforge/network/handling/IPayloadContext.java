// Stand-in for NeoForge's IPayloadContext (net.neoforged.neoforge.network.handling): where an arriving payload came
// from. Handlers run on the game thread (the calling thread). Written from the project's calls.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {

    /** On the server, the player whose client sent the payload; on the client, the player it was sent to. */
    Player player();
}
