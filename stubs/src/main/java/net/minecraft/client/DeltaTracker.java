// Stand-in for Minecraft's DeltaTracker (net.minecraft.client): how far the current frame is between two game ticks.
// The stand-in draws one frame right after each tick. Written from the project's calls.
package net.minecraft.client;

@FunctionalInterface
public interface DeltaTracker {

    /** A frame drawn right at a tick. */
    DeltaTracker ONE = paused -> 1.0F;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
