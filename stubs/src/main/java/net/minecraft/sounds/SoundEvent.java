// Stand-in for Minecraft's SoundEvent (net.minecraft.sounds): a named sound; the stand-in plays nothing.
// Written from the project's calls.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public record SoundEvent(Identifier location) {

    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location);
    }
}
