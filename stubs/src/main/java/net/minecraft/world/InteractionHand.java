// Stand-in for Minecraft's InteractionHand (net.minecraft.world): main or off hand. Written from the project's calls.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
