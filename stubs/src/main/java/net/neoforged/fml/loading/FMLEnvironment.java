// Stand-in for NeoForge's FMLEnvironment (net.neoforged.fml.loading): facts about the running game. Whoever boots
// the stand-in host sets them before constructing mods; until then the dist is the dedicated server and the game runs
// as a production install. Written from the project's calls.
package net.neoforged.fml.loading;

import java.util.Objects;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {

    /**
     * Fixed default here; NeoForge takes the dist from the launch.
     */
    private static volatile Dist dist = Dist.DEDICATED_SERVER;
    private static volatile boolean production = true;

    private FMLEnvironment() {
    }

    public static Dist getDist() {
        return dist;
    }

    public static boolean isProduction() {
        return production;
    }

    /** Set by whoever boots the host, before any mod is constructed. */
    public static void setDist(Dist value) {
        dist = Objects.requireNonNull(value, "dist");
    }
}
