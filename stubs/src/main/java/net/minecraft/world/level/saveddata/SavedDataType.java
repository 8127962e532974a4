// Stand-in for Minecraft's SavedDataType (net.minecraft.world.level.saveddata). Written from the project's calls.
package net.minecraft.world.level.saveddata;

import java.util.function.Supplier;
import com.mojang.serialization.Codec;
import net.minecraft.resources.Identifier;

public record SavedDataType<T extends SavedData>(Identifier id, Supplier<T> constructor, Codec<T> codec) {
}
