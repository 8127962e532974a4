// Stand-in for Minecraft's Prediction (net.minecraft.util): whether a client predicted a change the server makes.
// Written from the project's calls.
package net.minecraft.util;

public enum Prediction {
    /** Only the server makes the change. */
    SERVER_ONLY
}
