// Stand-in for Minecraft's SoundInstance (net.minecraft.client.resources.sounds): one sound to play. Nothing is heard
// here. Written from the project's calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

public interface SoundInstance {

    Identifier getIdentifier();
}
