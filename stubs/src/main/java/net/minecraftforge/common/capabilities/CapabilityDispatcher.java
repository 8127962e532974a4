// Stand-in for Forge's CapabilityDispatcher (net.minecraftforge.common.capabilities): the capability providers
// attached to one block entity, asked in attach order. A block entity's dispatcher is made the first time it is
// asked for, by posting AttachCapabilitiesEvent.BlockEntities; once the block entity is removed its capabilities are
// invalidated (the event's listeners run) and every answer is empty. A run asks with
// CapabilityDispatcher.of(blockEntity).getCapability(cap, side). Written from the project's calls.
package net.minecraftforge.common.capabilities;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

public final class CapabilityDispatcher implements ICapabilityProvider {

    private static final Map<BlockEntity, CapabilityDispatcher> BY_BLOCK_ENTITY = new WeakHashMap<>();

    private final BlockEntity owner;
    private final List<ICapabilityProvider> providers;
    private final List<Runnable> listeners;
    private boolean invalidated;

    private CapabilityDispatcher(BlockEntity owner, List<ICapabilityProvider> providers, List<Runnable> listeners) {
        this.owner = owner;
        this.providers = providers;
        this.listeners = listeners;
    }

    /** The capabilities of {@code blockEntity}, attached on first use. */
    public static CapabilityDispatcher of(BlockEntity blockEntity) {
        synchronized (BY_BLOCK_ENTITY) {
            CapabilityDispatcher known = BY_BLOCK_ENTITY.get(blockEntity);
            if (known != null) {
                return known;
            }
        }
        // Forge posts this when the block entity is built, not on first query.
        AttachCapabilitiesEvent.BlockEntities event = AttachCapabilitiesEvent.BlockEntities.BUS.post(
                new AttachCapabilitiesEvent.BlockEntities(blockEntity));
        CapabilityDispatcher made = new CapabilityDispatcher(blockEntity,
                List.copyOf(event.getCapabilities().values()), List.copyOf(event.getListeners()));
        synchronized (BY_BLOCK_ENTITY) {
            CapabilityDispatcher raced = BY_BLOCK_ENTITY.putIfAbsent(blockEntity, made);
            return raced != null ? raced : made;
        }
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        // Invalidation waits for the next query after removal; Forge invalidates when the block
        // entity is removed.
        if (owner.isRemoved()) {
            invalidate();
        }
        synchronized (this) {
            if (invalidated) {
                return LazyOptional.empty();
            }
        }
        for (ICapabilityProvider provider : providers) {
            LazyOptional<T> answer = provider.getCapability(cap, side);
            if (answer.isPresent()) {
                return answer;
            }
        }
        return LazyOptional.empty();
    }

    /** Runs the attach listeners, once; afterwards every answer is empty. */
    public void invalidate() {
        synchronized (this) {
            if (invalidated) {
                return;
            }
            invalidated = true;
        }
        listeners.forEach(Runnable::run);
    }
}
