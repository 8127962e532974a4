// Stand-in for the NeroLand core library's SavedDataCompat (za.co.weldedor.nerolandcore.data): builds the host's
// SavedDataType from an id, a fresh-value supplier and a codec. Written from the project's calls.
package za.co.weldedor.nerolandcore.data;

import java.util.function.Supplier;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class SavedDataCompat {

    private SavedDataCompat() {
    }

    public static <T extends SavedData> SavedDataType<T> type(Identifier id, Supplier<T> fresh, Codec<T> codec) {
        return new SavedDataType<>(id, fresh, codec);
    }
}
