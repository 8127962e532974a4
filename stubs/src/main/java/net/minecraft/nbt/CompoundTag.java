// Stand-in for Minecraft's CompoundTag (net.minecraft.nbt): named tags, in insertion order.
// Written from the project's calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;

public class CompoundTag implements Tag {

    /** A compound in any format, converted through {@link NbtOps}. */
    public static final Codec<CompoundTag> CODEC = Codec.PASSTHROUGH.comapFlatMap(
            dynamic -> dynamic.convert(NbtOps.INSTANCE) instanceof CompoundTag tag ? DataResult.success(tag)
                    : DataResult.error(() -> "Not a compound: " + dynamic.value()),
            tag -> new Dynamic<>(NbtOps.INSTANCE, tag));

    /**
     * Keeps insertion order, so keySet follows the put calls; the game's CompoundTag uses a hash
     * map with no fixed key order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag put(String key, Tag value) {
        // Accepts a null value, where the game throws IllegalArgumentException.
        return tags.put(key, value);
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public Set<String> keySet() {
        return tags.keySet();
    }

    public void putInt(String key, int value) {
        tags.put(key, new NumericTag(value));
    }

    public void putString(String key, String value) {
        tags.put(key, new StringTag(value));
    }

    public Optional<Integer> getInt(String key) {
        return tags.get(key) instanceof NumericTag n ? Optional.of(n.value().intValue()) : Optional.empty();
    }

    public Optional<String> getString(String key) {
        return tags.get(key) instanceof StringTag s ? Optional.of(s.value()) : Optional.empty();
    }

    public Optional<CompoundTag> getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    public int getIntOr(String key, int fallback) {
        return getInt(key).orElse(fallback);
    }

    public String getStringOr(String key, String fallback) {
        return getString(key).orElse(fallback);
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return getCompound(key).orElseGet(CompoundTag::new);
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, value) -> copy.tags.put(key, value.copy()));
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag other && tags.equals(other.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        // Prints Java map text, not the game's SNBT.
        return tags.toString();
    }
}
