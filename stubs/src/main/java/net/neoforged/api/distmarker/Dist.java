// Stand-in for NeoForge's Dist (net.neoforged.api.distmarker): which side of the game a process runs, the full
// client or the dedicated server. Written from the project's calls.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER;

    /**
     * NeoForge's Dist also has isDedicatedServer(), which this stub lacks.
     */
    public boolean isClient() {
        return this == CLIENT;
    }
}
