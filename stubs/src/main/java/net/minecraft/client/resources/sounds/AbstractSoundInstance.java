// Stand-in for Minecraft's AbstractSoundInstance (net.minecraft.client.resources.sounds): the plain fields of a
// sound instance. Written from the project's calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {

    protected final Identifier location;
    protected final RandomSource random;
    protected float volume = 1F;
    protected double x;
    protected double y;
    protected double z;
    protected boolean looping;
    protected int delay;

    /**
     * The source argument is dropped in this stub; Minecraft keeps it as the sound's category.
     */
    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        this.location = sound.location();
        this.random = random;
    }

    @Override
    public Identifier getIdentifier() {
        return location;
    }
}
