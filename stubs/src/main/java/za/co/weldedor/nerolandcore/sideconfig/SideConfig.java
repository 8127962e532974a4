// Stand-in for the NeroLand core library's SideConfig (za.co.weldedor.nerolandcore.sideconfig): which channels a
// machine exposes on its faces and how (its preset). energyView(face) is the machine's energy as seen from that
// face: input-only faces accept energy and give none. Written from the project's calls.
package za.co.weldedor.nerolandcore.sideconfig;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.energy.NeroEnergyStorage;

public final class SideConfig {

    private final Set<Channel> channels;
    private final SidePreset preset;
    @Nullable
    private NeroEnergyStorage energy;

    private SideConfig(Set<Channel> channels, SidePreset preset) {
        this.channels = channels;
        this.preset = preset;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Connects the machine's energy; done once, by the machine that installs this configuration. */
    public void bind(NeroEnergyStorage machineEnergy) {
        if (energy != null && energy != machineEnergy) {
            throw new IllegalStateException("side configuration already belongs to another machine");
        }
        energy = machineEnergy;
    }

    /**
     * The energy seen from {@code face}: null when the configuration has no energy channel or no machine; for a
     * null face the machine's own (unsided) storage.
     */
    @Nullable
    public NeroEnergyStorage energyView(@Nullable Direction face) {
        NeroEnergyStorage inner = energy;
        if (inner == null || !channels.contains(Channel.ENERGY)) {
            return null;
        }
        if (face == null) {
            return inner;
        }
        return new FaceView(inner, preset.input(), preset.output());
    }

    private record FaceView(NeroEnergyStorage inner, boolean input, boolean output) implements NeroEnergyStorage {

        @Override
        public long getAmount() {
            return inner.getAmount();
        }

        @Override
        public long getCapacity() {
            return inner.getCapacity();
        }

        @Override
        public long insert(long amount, boolean simulate) {
            return input ? inner.insert(amount, simulate) : 0L;
        }

        @Override
        public long extract(long amount, boolean simulate) {
            return output ? inner.extract(amount, simulate) : 0L;
        }
    }

    public static final class Builder {
        private final Set<Channel> channels = EnumSet.noneOf(Channel.class);
        private SidePreset preset = SidePreset.ALL_INPUT;

        private Builder() {
        }

        public Builder channel(Channel channel) {
            channels.add(channel);
            return this;
        }

        public Builder defaultPreset(SidePreset preset) {
            this.preset = preset;
            return this;
        }

        public SideConfig build() {
            if (channels.isEmpty()) {
                throw new IllegalStateException("a side configuration needs at least one channel");
            }
            return new SideConfig(EnumSet.copyOf(channels), preset);
        }
    }
}
