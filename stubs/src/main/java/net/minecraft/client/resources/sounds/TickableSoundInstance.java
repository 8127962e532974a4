// Stand-in for Minecraft's TickableSoundInstance (net.minecraft.client.resources.sounds): a sound that updates each
// client tick while it plays and may stop itself. Written from the project's calls.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {

    boolean isStopped();

    void tick();
}
