// Stand-in for the NeroLand core library's AbstractMachineBlockEntity (za.co.weldedor.nerolandcore.machine): a block
// entity with a NeroEnergy buffer (saved with the block entity), an optional side configuration, and a server tick
// reached through the static serverTicker, which a block's ticker points at. Written from the project's calls.
package za.co.weldedor.nerolandcore.machine;

import java.util.function.Function;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.energy.NeroEnergyStorage;
import za.co.weldedor.nerolandcore.sideconfig.SideConfig;

public abstract class AbstractMachineBlockEntity extends BlockEntity {

    private static final String ENERGY_KEY = "NeroEnergy";

    private final EnergyBuffer buffer;
    private final NeroEnergyStorage energy;
    @Nullable
    private SideConfig sideConfig;

    /**
     * @param bufferNe         buffer capacity in NE
     * @param ioNe             most NE moved in or out through {@link #getEnergy()} per call
     * @param upgradeSlots     upgrade slots of the machine, and
     * @param ingredientLookup what a stack is as an ingredient ({@code stack -> null}: no ingredient slots):
     *                         the project's machines have neither slots nor ingredients, so this stand-in keeps
     *                         no item slots and ignores both
     */
    protected AbstractMachineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int bufferNe,
            int ioNe, int upgradeSlots, Function<ItemStack, ?> ingredientLookup) {
        super(type, pos, state);
        this.buffer = new EnergyBuffer(Math.max(0, bufferNe), this::setChanged);
        this.energy = new LimitedStorage(buffer, Math.max(0, ioNe));
    }

    /** The raw buffer, for the machine's own logic (no transfer limit). */
    public EnergyBuffer energyBuffer() {
        return buffer;
    }

    /** The buffer as others see it: at most the machine's transfer rate per call. */
    public NeroEnergyStorage getEnergy() {
        return energy;
    }

    protected void installSideConfig(SideConfig config) {
        config.bind(energy);
        this.sideConfig = config;
    }

    @Nullable
    public SideConfig sideConfig() {
        return sideConfig;
    }

    /** One server tick of the machine; called by {@link #serverTicker} every tick. */
    protected void serverTick(Level level, BlockPos pos, BlockState state) {
    }

    /** The ticker a machine block returns on the server: runs the machine's {@link #serverTick}. */
    public static void serverTicker(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity) {
        if (!level.isClientSide() && blockEntity instanceof AbstractMachineBlockEntity machine) {
            machine.serverTick(level, pos, state);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.store(ENERGY_KEY, Codec.INT, buffer.getRaw());
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        input.read(ENERGY_KEY, Codec.INT).ifPresent(buffer::load);
    }

    /** The machine's NE buffer: an amount between 0 and the capacity. */
    public static final class EnergyBuffer {
        private final int capacity;
        private final Runnable onChange;
        private int raw;

        EnergyBuffer(int capacity, Runnable onChange) {
            this.capacity = capacity;
            this.onChange = onChange;
        }

        public int getRaw() {
            return raw;
        }

        /** Sets the amount, kept within 0..capacity. */
        public void setRaw(int amount) {
            int next = Math.max(0, Math.min(capacity, amount));
            if (next != raw) {
                raw = next;
                onChange.run();
            }
        }

        public int getCapacity() {
            return capacity;
        }

        private void load(int amount) {
            raw = Math.max(0, Math.min(capacity, amount));
        }
    }

    private record LimitedStorage(EnergyBuffer buffer, int ioLimit) implements NeroEnergyStorage {

        @Override
        public long getAmount() {
            return buffer.getRaw();
        }

        @Override
        public long getCapacity() {
            return buffer.getCapacity();
        }

        @Override
        public long insert(long amount, boolean simulate) {
            long moved = Math.max(0L, Math.min(Math.min(amount, ioLimit),
                    (long) buffer.getCapacity() - buffer.getRaw()));
            if (!simulate && moved > 0L) {
                buffer.setRaw((int) (buffer.getRaw() + moved));
            }
            return moved;
        }

        @Override
        public long extract(long amount, boolean simulate) {
            long moved = Math.max(0L, Math.min(Math.min(amount, ioLimit), buffer.getRaw()));
            if (!simulate && moved > 0L) {
                buffer.setRaw((int) (buffer.getRaw() - moved));
            }
            return moved;
        }
    }
}
