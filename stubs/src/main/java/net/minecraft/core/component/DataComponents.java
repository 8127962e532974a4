// Stand-in for Minecraft's DataComponents (net.minecraft.core.component): the vanilla component types the project
// and the stand-in's items use, registered under minecraft ids. Written from the project's calls.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.LockCode;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.Tool;

public final class DataComponents {

    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data",
            DataComponentType.<CustomData>builder().persistent(CustomData.CODEC));
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size",
            DataComponentType.<Integer>builder().persistent(Codec.intRange(1, 99)).networkSynchronized(ByteBufCodecs.VAR_INT));
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage",
            DataComponentType.<Integer>builder().persistent(Codec.intRange(1, Integer.MAX_VALUE)).networkSynchronized(ByteBufCodecs.VAR_INT));
    public static final DataComponentType<Integer> DAMAGE = register("damage",
            DataComponentType.<Integer>builder().persistent(Codec.intRange(0, Integer.MAX_VALUE)).networkSynchronized(ByteBufCodecs.VAR_INT));
    /**
     * Vanilla saves the tool component with its own codec; here the type has none, so it is
     * transient and never saved.
     */
    public static final DataComponentType<Tool> TOOL = register("tool", DataComponentType.builder());
    public static final DataComponentType<LockCode> LOCK = register("lock",
            DataComponentType.<LockCode>builder().persistent(LockCode.CODEC));

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String name, DataComponentType.Builder<T> builder) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, name, builder.build());
    }
}
