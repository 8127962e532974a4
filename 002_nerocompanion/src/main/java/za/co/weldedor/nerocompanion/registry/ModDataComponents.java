/*
 * Registers four item-stack data components, each with a persistent codec for saving and a stream
 * codec for network sync. Each component is wrapped in a StackData so callers read and write
 * stacks without spelling the component type. StackData holds only the registry entry and resolves
 * it with get() on every call instead of caching the type.
 */
package za.co.weldedor.nerocompanion.registry;

import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.entity.CompanionRecord;
import za.co.weldedor.nerocompanion.platform.Services;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider;

/** Item-stack data components. */
public final class ModDataComponents {
    /**
     * All four components register through this provider under the nerocompanion namespace. CHARGE
     * persists through Codec.intRange(0, 100), so a stored value outside 0..100 fails that codec,
     * while its VAR_INT network codec carries any int.
     */
    private static final RegistrationProvider<DataComponentType<?>> COMPONENTS = Services.REGISTRATION
            .provider(Registries.DATA_COMPONENT_TYPE, "nerocompanion");

    /** The item-side record of one companion. */
    public static final StackData<CompanionRecord> COMPANION = new StackData<>(COMPONENTS
            .register("companion", key -> DataComponentType.<CompanionRecord>builder()
                    .persistent(CompanionRecord.CODEC)
                    .networkSynchronized(CompanionRecord.STREAM_CODEC)
                    .build()));

    /** Stored charge 0..100. */
    public static final StackData<Integer> CHARGE = new StackData<>(COMPONENTS
            .register("charge", key -> DataComponentType.<Integer>builder()
                    .persistent(Codec.intRange(0, 100))
                    .networkSynchronized(ByteBufCodecs.VAR_INT)
                    .build()));

    /** The companion type id a capsule is set to. */
    public static final StackData<Identifier> BLUEPRINT = new StackData<>(COMPONENTS
            .register("blueprint", key -> DataComponentType.<Identifier>builder()
                    .persistent(Identifier.CODEC)
                    .networkSynchronized(Identifier.STREAM_CODEC)
                    .build()));

    /** A long ticket value. */
    public static final StackData<Long> TICKET = new StackData<>(COMPONENTS
            .register("ticket", key -> DataComponentType.<Long>builder()
                    .persistent(Codec.LONG)
                    .networkSynchronized(ByteBufCodecs.VAR_LONG)
                    .build()));

    private ModDataComponents() {}

    /** Class-load trigger; no entries are created here. */
    public static void init() {}

    /** Typed accessor for one component, so call sites never spell the raw type. */
    public record StackData<T>(RegistrationProvider.RegistryEntry<DataComponentType<T>> entry) {
        /**
         * Returns null when the stack lacks the component, so callers either check has() first or
         * handle null.
         */
        public @Nullable T get(ItemStack stack) {
            return stack.get(entry.get());
        }

        /**
         * Replaces any earlier value of this component on the stack.
         */
        public void set(ItemStack stack, T value) {
            stack.set(entry.get(), value);
        }

        /**
         * After this call, get returns null and has returns false for the stack.
         */
        public void remove(ItemStack stack) {
            stack.remove(entry.get());
        }

        public boolean has(ItemStack stack) {
            return stack.has(entry.get());
        }
    }
}
