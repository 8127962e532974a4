// Stand-in for the NeroLand core library's item energy component value (za.co.weldedor.nerolandcore.energy): the
// NeroEnergy an item stack holds, and how much it can hold. Written from the project's calls.
package za.co.weldedor.nerolandcore.energy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record ItemEnergy(long amount, long capacity) {

    public static final Codec<ItemEnergy> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.LONG.fieldOf("amount").forGetter(ItemEnergy::amount),
            Codec.LONG.fieldOf("capacity").forGetter(ItemEnergy::capacity)).apply(i, ItemEnergy::new));

    public ItemEnergy {
        if (capacity < 0L) {
            throw new IllegalArgumentException("negative capacity");
        }
        amount = Math.max(0L, Math.min(capacity, amount));
    }
}
