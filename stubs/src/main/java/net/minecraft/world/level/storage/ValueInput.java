// Stand-in for Minecraft's ValueInput (net.minecraft.world.level.storage): where an entity or block entity reads
// its saved fields back, each through a codec. Written from the project's calls.
package net.minecraft.world.level.storage;

import java.util.Optional;

import com.mojang.serialization.Codec;

public interface ValueInput {

    /** The value under {@code key}; empty when missing or unreadable by the codec. */
    <T> Optional<T> read(String key, Codec<T> codec);
}
