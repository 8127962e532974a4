// Stand-in for Minecraft's ValueOutput (net.minecraft.world.level.storage): where an entity or block entity writes
// its saved fields, each through a codec. Written from the project's calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

public interface ValueOutput {

    /** Writes {@code value} under {@code key}; a value the codec cannot write is left out. */
    <T> void store(String key, Codec<T> codec, T value);
}
