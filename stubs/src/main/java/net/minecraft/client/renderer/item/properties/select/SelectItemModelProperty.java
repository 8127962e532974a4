// Stand-in for Minecraft's SelectItemModelProperty (net.minecraft.client.renderer.item.properties.select): a value
// read from a stack that an item model's "select" switches on, and its registered type. Written from the project's
// calls.
package net.minecraft.client.renderer.item.properties.select;

import org.jetbrains.annotations.Nullable;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public interface SelectItemModelProperty<T> {

    @Nullable T get(ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity owner, int seed,
                    ItemDisplayContext context);

    Type<? extends SelectItemModelProperty<T>, T> type();

    Codec<T> valueCodec();

    /** How a property of one kind is read from an item model file, and how its values are written there. */
    record Type<P extends SelectItemModelProperty<T>, T>(MapCodec<P> codec, Codec<T> valueCodec) {

        public static <P extends SelectItemModelProperty<T>, T> Type<P, T> create(MapCodec<P> codec,
                                                                                 Codec<T> valueCodec) {
            return new Type<>(codec, valueCodec);
        }
    }
}
