// Stand-in for Minecraft's SoundSource (net.minecraft.sounds): the volume channel a sound plays on.
// Written from the project's calls.
package net.minecraft.sounds;

public enum SoundSource {
    BLOCKS,
    NEUTRAL,
    // (added by client helper) the channel of user-interface sounds
    MASTER
}
