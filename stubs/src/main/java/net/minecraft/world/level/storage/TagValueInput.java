// Stand-in for Minecraft's TagValueInput (net.minecraft.world.level.storage): a ValueInput that reads a
// CompoundTag through NbtOps. Written for the stand-in's loading (entities, block entities).
package net.minecraft.world.level.storage;

import java.util.Optional;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

public final class TagValueInput implements ValueInput {

    private final CompoundTag input;

    private TagValueInput(CompoundTag input) {
        this.input = input;
    }

    public static ValueInput create(CompoundTag input) {
        return new TagValueInput(input);
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag value = input.get(key);
        // A decode failure gives empty without a report; Minecraft also reports it.
        return value == null ? Optional.empty() : codec.parse(NbtOps.INSTANCE, value).result();
    }
}
