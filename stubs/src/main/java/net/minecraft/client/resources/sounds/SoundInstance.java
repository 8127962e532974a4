// Stand-in for Minecraft's SoundInstance (net.minecraft.client.resources.sounds): one sound to play, with where and
// how loud. Nothing is heard here. Written from the project's calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {

    Identifier getIdentifier();

    SoundSource getSource();

    boolean isLooping();

    float getVolume();

    float getPitch();

    double getX();

    double getY();

    double getZ();
}
