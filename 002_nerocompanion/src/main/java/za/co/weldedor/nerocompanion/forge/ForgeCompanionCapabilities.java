package za.co.weldedor.nerocompanion.forge;

import java.util.EnumMap;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.charge.ChargingPadBlockEntity;
import za.co.weldedor.nerocompanion.charge.CompanionBayBlockEntity;
import za.co.weldedor.nerolandcore.energy.NeroEnergyStorage;
import za.co.weldedor.nerolandcore.machine.AbstractMachineBlockEntity;
import za.co.weldedor.nerolandcore.platform.ForgeEnergyLookup;

/**
 * Exposes the energy storage of the charging pad and companion bay through the Forge energy
 * capability.
 *
 * <p>The capability is attached only to the concrete {@code ChargingPadBlockEntity} and
 * {@code CompanionBayBlockEntity} types, not to every {@code AbstractMachineBlockEntity}.
 */
public final class ForgeCompanionCapabilities {

    private static final Identifier ENERGY_CAP =
            Identifier.fromNamespaceAndPath("nerocompanion", "energy");

    private ForgeCompanionCapabilities() {
    }

    public static void register() {
        AttachCapabilitiesEvent.BlockEntities.BUS.addListener(ForgeCompanionCapabilities::onAttach);
    }

    private static void onAttach(AttachCapabilitiesEvent.BlockEntities event) {
        if (!(event.getObject() instanceof ChargingPadBlockEntity)
                && !(event.getObject() instanceof CompanionBayBlockEntity)) {
            return;
        }
        // Both accepted types must extend AbstractMachineBlockEntity, or this cast throws
        // ClassCastException.
        Provider provider = new Provider((AbstractMachineBlockEntity) event.getObject());
        event.addCapability(ENERGY_CAP, provider);
        // When the block entity drops its capabilities, every handed-out optional is invalidated
        // as well.
        event.addListener(provider::invalidate);
    }

    /** One energy facade per side, cached; side-independent for machines without a side config. */
    private static final class Provider implements ICapabilityProvider {
        private final AbstractMachineBlockEntity machine;
        private final LazyOptional<NeroEnergyStorage> unsided;
        private final EnumMap<Direction, LazyOptional<NeroEnergyStorage>> sided =
                new EnumMap<>(Direction.class);

        Provider(AbstractMachineBlockEntity machine) {
            this.machine = machine;
            this.unsided = LazyOptional.of(machine::getEnergy);
        }

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
            // Any capability other than Forge energy is reported as absent.
            if (cap != ForgeEnergyLookup.ENERGY) return LazyOptional.empty();
            // A null side, or a machine without side config, gets the shared side-independent
            // storage.
            if (side == null || machine.sideConfig() == null) return unsided.cast();
            // Each direction is built once and cached, so side-config changes show only after
            // invalidate rebuilds the map.
            return sided.computeIfAbsent(side, d -> {
                NeroEnergyStorage view = machine.sideConfig().energyView(d);
                // A side without an energy view is cached too, as an empty optional.
                return view == null ? LazyOptional.empty() : LazyOptional.of(() -> view);
            }).cast();
        }

        void invalidate() {
            unsided.invalidate();
            sided.values().forEach(LazyOptional::invalidate);
            // Clearing the map makes the next query build fresh optionals instead of returning
            // invalidated ones.
            sided.clear();
        }
    }
}
