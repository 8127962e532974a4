// Stand-in for Minecraft's SimpleSoundInstance (net.minecraft.client.resources.sounds): a sound played once.
// Written from the project's calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance extends AbstractSoundInstance {

    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, RandomSource random,
                               double x, double y, double z) {
        super(sound, source, random);
        // Pitch is dropped in this stub; the game keeps it for getPitch.
        this.volume = volume;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** A user-interface sound (a button click), heard everywhere. */
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) {
        return new SimpleSoundInstance(sound, SoundSource.MASTER, 0.25F, pitch, RandomSource.create(), 0, 0, 0);
    }
}
