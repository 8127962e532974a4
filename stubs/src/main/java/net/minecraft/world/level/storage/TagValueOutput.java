// Stand-in for Minecraft's TagValueOutput (net.minecraft.world.level.storage): a ValueOutput that writes into a
// CompoundTag through NbtOps. Written for the stand-in's saving (entities, block entities).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

public final class TagValueOutput implements ValueOutput {

    private final CompoundTag output;

    private TagValueOutput(CompoundTag output) {
        this.output = output;
    }

    public static TagValueOutput create() {
        return new TagValueOutput(new CompoundTag());
    }

    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        DataResult<Tag> written = codec.encodeStart(NbtOps.INSTANCE, value);
        // A failed encode is dropped without a report; Minecraft also reports it.
        written.result().ifPresent(tag -> output.put(key, tag));
    }

    /** What was written. */
    public CompoundTag buildResult() {
        return output;
    }
}
