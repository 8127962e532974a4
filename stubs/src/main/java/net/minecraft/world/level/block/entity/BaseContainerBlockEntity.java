// Stand-in for Minecraft's BaseContainerBlockEntity (net.minecraft.world.level.block.entity): a block entity that
// holds item slots behind an optional lock; its items drop when the block goes. Written from the project's calls.
package net.minecraft.world.level.block.entity;

import java.util.List;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.LockCode;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Unlike Minecraft, this stub has no custom name, so getDisplayName always gives the default name.
 * canOpen sends no locked message to the player. Saving writes only the items and the lock, and
 * collectImplicitComponents adds only the lock, with no custom name and no container contents.
 */
public abstract class BaseContainerBlockEntity extends BlockEntity implements Container, MenuProvider {

    private LockCode lockKey = LockCode.NO_LOCK;

    protected BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The slots, one stack each (ItemStack.EMPTY when empty); changed in place. */
    protected abstract List<ItemStack> getItems();

    protected abstract Component getDefaultName();

    /** The menu a player opening this gets, or null when there is none. */
    protected abstract @Nullable AbstractContainerMenu createMenu(int containerId, Inventory inventory);

    @Override
    public Component getDisplayName() {
        return getDefaultName();
    }

    /** Whether {@code player} may open it: not a spectator, and holding what the lock (if any) opens with. */
    public boolean canOpen(Player player) {
        return !player.isSpectator() && lockKey.unlocksWith(player.getMainHandItem());
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return canOpen(player) ? createMenu(containerId, inventory) : null;
    }

    // ---- Container ----

    @Override
    public int getContainerSize() {
        return getItems().size();
    }

    @Override
    public ItemStack getItem(int slot) {
        return getItems().get(slot);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack taken = getItems().get(slot);
        getItems().set(slot, ItemStack.EMPTY);
        return taken;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        getItems().set(slot, stack);
        stack.setCount(Math.min(stack.getCount(), getMaxStackSize(stack)));
        setChanged();
    }

    public void clearContent() {
        getItems().replaceAll(stack -> ItemStack.EMPTY);
    }

    // ---- removal, saving, components ----

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level != null) {
            Containers.dropContents(level, pos, this);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.store("Items", ItemStack.OPTIONAL_CODEC.listOf(), List.copyOf(getItems()));
        if (!lockKey.equals(LockCode.NO_LOCK)) {
            output.store("lock", LockCode.CODEC, lockKey);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        clearContent();
        input.read("Items", ItemStack.OPTIONAL_CODEC.listOf()).ifPresent(stacks -> {
            for (int i = 0; i < Math.min(stacks.size(), getItems().size()); i++) {
                getItems().set(i, stacks.get(i));
            }
        });
        lockKey = input.read("lock", LockCode.CODEC).orElse(LockCode.NO_LOCK);
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        if (!lockKey.equals(LockCode.NO_LOCK)) {
            components.set(DataComponents.LOCK, lockKey);
        }
    }
}
