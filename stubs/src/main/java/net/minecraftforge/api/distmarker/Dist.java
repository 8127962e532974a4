// Stand-in for Forge's Dist (net.minecraftforge.api.distmarker): which side of the game a process runs, the full
// client or the dedicated server. Written from the project's calls.
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }
}
