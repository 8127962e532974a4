// Stand-in for Minecraft's SoundManager (net.minecraft.client.sounds): plays sounds. Nothing is heard; a tickable
// sound is kept while it plays and ticked each client tick until it stops itself. The sounds asked for are counted
// by id so a run can see what was played. Written from the project's calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.Identifier;

public class SoundManager {

    private final List<TickableSoundInstance> playing = new ArrayList<>();
    private final Map<Identifier, Integer> played = new HashMap<>();

    public void play(SoundInstance sound) {
        played.merge(sound.getIdentifier(), 1, Integer::sum);
        if (sound instanceof TickableSoundInstance tickable && !tickable.isStopped() && !playing.contains(tickable)) {
            playing.add(tickable);
        }
    }

    public void stop() {
        playing.clear();
    }

    /** Ticks every playing tickable sound and drops the ones that stopped. */
    public void tick() {
        for (TickableSoundInstance sound : List.copyOf(playing)) {
            if (!sound.isStopped()) {
                sound.tick();
            }
        }
        playing.removeIf(TickableSoundInstance::isStopped);
    }

    /** How many times a sound with this id was asked for. */
    public int timesPlayed(Identifier id) {
        return played.getOrDefault(id, 0);
    }
}
