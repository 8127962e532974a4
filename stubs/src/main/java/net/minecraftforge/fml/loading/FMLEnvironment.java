// Stand-in for Forge's FMLEnvironment (net.minecraftforge.fml.loading): facts about the running game. Whoever boots
// the stand-in host assigns them before constructing mods; until then the dist is the dedicated server and the game
// runs as a production install. Written from the project's calls.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {

    /** Assigned by whoever boots the host, before any mod is constructed. */
    public static volatile Dist dist = Dist.DEDICATED_SERVER;

    /** Assigned by whoever boots the host: false for a development workspace. */
    public static volatile boolean production = true;

    private FMLEnvironment() {
    }
}
