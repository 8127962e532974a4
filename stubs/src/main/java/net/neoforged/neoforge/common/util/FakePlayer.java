// Stand-in for NeoForge's FakePlayer (net.neoforged.neoforge.common.util): a server player that no person or client
// stands behind, used by machines to act in the world. Written from the project's calls.
package net.neoforged.neoforge.common.util;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class FakePlayer extends ServerPlayer {

    /**
     * Takes an id and a name; NeoForge's takes a GameProfile.
     */
    public FakePlayer(ServerLevel level, UUID id, String name) {
        super(level.getServer(), level, id, name);
    }
}
