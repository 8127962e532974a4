package za.co.weldedor.nerocompanion.menu;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.charge.BaySlots;
import za.co.weldedor.nerocompanion.charge.CompanionBayBlockEntity;
import za.co.weldedor.nerocompanion.entity.CompanionRecord;
import za.co.weldedor.nerocompanion.registry.ModMenuTypes;

/**
 * The menu behind the bay screen. The server side reads its bay live and the values reach the client through the
 * menu's data slots (16-bit halves for the buffer): a flag that the data is live, the buffer, its capacity, and each
 * parked companion's charge percent. Until the first sync the screen uses the bay snapshot.
 */
public class BayMenu extends AbstractContainerMenu {

    /**
     * Data slot layout: 0 is the live flag, 1 and 2 are the stored buffer's low and high halves, 3
     * and 4 are the capacity halves, and from 5 there is one slot per bay slot.
     */
    private static final int LIVE = 0;
    private static final int STORED = 1;
    private static final int CAPACITY = 3;
    private static final int SLOTS = 5;
    private static final int COUNT = SLOTS + BaySlots.SIZE;

    private final ContainerData data;
    private final @Nullable CompanionBayBlockEntity bay;

    /** The client side, made when the server opens the screen. */
    public BayMenu(int containerId, Inventory inventory) {
        // Client data starts all zero, so live() stays false until the first server sync.
        this(containerId, new SimpleContainerData(COUNT), null);
    }

    private BayMenu(int containerId, ContainerData data, @Nullable CompanionBayBlockEntity bay) {
        super(ModMenuTypes.BAY.get(), containerId);
        this.data = data;
        this.bay = bay;
        // Data slots travel to the client as 16-bit values, which is why the longs are split into
        // halves.
        addDataSlots(data);
    }

    /** Opens the bay screen for {@code bay}. */
    public static MenuProvider provider(CompanionBayBlockEntity bay, Component title) {
        return new SimpleMenuProvider((id, inventory, player) -> new BayMenu(id, liveData(bay), bay), title);
    }

    private static ContainerData liveData(CompanionBayBlockEntity bay) {
        return new ContainerData() {
            @Override
            public int get(int index) {
                if (index == LIVE) {
                    return 1;
                }
                if (index < SLOTS) {
                    // Indices 1 and 2 read stored, 3 and 4 read capacity, shifted by 0 or 16 bits.
                    // Stored 70000 gives 4464 at index 1 and 1 at index 2. Only the low 32 bits
                    // are sent.
                    long value = index < CAPACITY ? bay.storedFe() : bay.capacityFe();
                    return (int) (value >>> ((index - (index < CAPACITY ? STORED : CAPACITY)) * 16) & 0xFFFF);
                }
                // An empty bay slot reads 0.
                return bay.slots().get(index - SLOTS).map(record -> percent(bay, record)).orElse(0);
            }

            @Override
            public void set(int index, int value) {
            }

            @Override
            public int getCount() {
                return COUNT;
            }
        };
    }

    private static int percent(CompanionBayBlockEntity bay, CompanionRecord record) {
        // Reads 0 while the bay has no server level.
        return bay.getLevel() instanceof ServerLevel server
                ? CompanionBayBlockEntity.percent(record.energyFe(),
                        CompanionBayBlockEntity.capacityOf(server.getServer(), record))
                : 0;
    }

    /** Whether live bay data has arrived. */
    public boolean live() {
        return data.get(LIVE) == 1;
    }

    public long storedFe() {
        return join(STORED);
    }

    public long capacityFe() {
        return join(CAPACITY);
    }

    /** A parked companion's charge, 0-100. */
    public int slotPercent(int slot) {
        // Out-of-range slots read 0 instead of throwing.
        return slot >= 0 && slot < BaySlots.SIZE ? data.get(SLOTS + slot) : 0;
    }

    private long join(int index) {
        // Masking each half undoes sign extension, so a half above 0x7FFF arriving negative still
        // joins correctly.
        return (long) data.get(index) & 0xFFFF | ((long) data.get(index + 1) & 0xFFFF) << 16;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // The client copy (no bay) never closes itself. The server closes once the bay is removed
        // or the player is beyond REACH of the block centre, compared squared.
        return bay == null || !bay.isRemoved() && player.distanceToSqr(bay.getBlockPos().getX() + 0.5,
                bay.getBlockPos().getY() + 0.5, bay.getBlockPos().getZ() + 0.5)
                <= CompanionBayBlockEntity.REACH * CompanionBayBlockEntity.REACH;
    }
}
