// Stand-in for NeoForge's BlockCapability (net.neoforged.neoforge.capabilities): a named capability that blocks can
// expose, asked for at a position with a context (a side, for sided ones). Providers come from
// RegisterCapabilitiesEvent, per block entity type; a run asks with getCapability(level, pos, state, blockEntity,
// context). Written from the project's calls.
package net.neoforged.neoforge.capabilities;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockCapability<T, C> {

    /** Every capability made, by name: asking for a name again gives the same capability. */
    private static final Map<Identifier, BlockCapability<?, ?>> BY_NAME = new ConcurrentHashMap<>();

    private final Identifier name;
    private final Class<T> typeClass;
    private final Class<C> contextClass;
    private final Map<BlockEntityType<?>, List<ICapabilityProvider<? super BlockEntity, C, T>>> providers =
            new ConcurrentHashMap<>();

    private BlockCapability(Identifier name, Class<T> typeClass, Class<C> contextClass) {
        this.name = name;
        this.typeClass = typeClass;
        this.contextClass = contextClass;
    }

    /** A capability asked for with the side it is accessed from (null: no particular side). */
    public static <T> BlockCapability<T, @Nullable Direction> createSided(Identifier name, Class<T> typeClass) {
        return create(name, typeClass, Direction.class);
    }

    @SuppressWarnings("unchecked")
    private static <T, C> BlockCapability<T, C> create(Identifier name, Class<T> typeClass, Class<C> contextClass) {
        BlockCapability<?, ?> capability = BY_NAME.computeIfAbsent(name,
                n -> new BlockCapability<>(n, typeClass, contextClass));
        if (capability.typeClass != typeClass || capability.contextClass != contextClass) {
            throw new IllegalStateException("Capability " + name + " already exists with another type or context");
        }
        return (BlockCapability<T, C>) capability;
    }

    /**
     * The capability at {@code pos}: asks the providers registered for the block entity there (the one given, else
     * the level's), in registration order, and returns the first non-null answer; null without a block entity or
     * provider.
     */
    public @Nullable T getCapability(Level level, BlockPos pos, @Nullable BlockState state,
            @Nullable BlockEntity blockEntity, C context) {
        // The state is ignored in this stub; NeoForge looks providers up by block, so a block
        // without a block entity can answer too.
        BlockEntity target = blockEntity != null ? blockEntity : level.getBlockEntity(pos);
        if (target == null || target.isRemoved()) {
            return null;
        }
        for (ICapabilityProvider<? super BlockEntity, C, T> provider : providers.getOrDefault(target.getType(), List.of())) {
            T found = provider.getCapability(target, context);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    <BE extends BlockEntity> void register(BlockEntityType<BE> type, ICapabilityProvider<? super BE, C, T> provider) {
        // The provider is only ever asked with block entities of this type, which are BEs.
        providers.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>())
                .add((ICapabilityProvider<? super BlockEntity, C, T>) (ICapabilityProvider<?, C, T>) provider);
    }

    /** A new registration round (a new boot) starts without the previous round's providers. */
    static void clearAllProviders() {
        BY_NAME.values().forEach(capability -> capability.providers.clear());
    }

    @Override
    public String toString() {
        return "BlockCapability[" + name + " -> " + typeClass.getSimpleName() + "]";
    }
}
