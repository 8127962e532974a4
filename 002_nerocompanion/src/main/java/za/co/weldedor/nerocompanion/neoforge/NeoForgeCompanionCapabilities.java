package za.co.weldedor.nerocompanion.neoforge;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

import za.co.weldedor.nerocompanion.registry.ModBlockEntities;
import za.co.weldedor.nerolandcore.machine.AbstractMachineBlockEntity;
import za.co.weldedor.nerolandcore.platform.NeoForgeEnergyLookup;

/**
 * Thin wiring: exposes the two machines' FE buffers as NeoForge energy capabilities, side-aware.
 */
public final class NeoForgeCompanionCapabilities {

    private NeoForgeCompanionCapabilities() {
    }

    public static void register(IEventBus modEventBus) {
        modEventBus.addListener(NeoForgeCompanionCapabilities::onRegister);
    }

    private static void onRegister(RegisterCapabilitiesEvent event) {
        // The dock and the bay expose their FE, through the side configuration when the machine has one.
        energy(event, ModBlockEntities.CHARGING_PAD.get());
        // Only these two block entity types get an energy capability.
        energy(event, ModBlockEntities.COMPANION_BAY.get());
    }

    private static <T extends AbstractMachineBlockEntity>
    void energy(RegisterCapabilitiesEvent event, BlockEntityType<T> type) {
        // A machine with a side configuration exposes a per-side view. One without it exposes its
        // whole buffer on every side, including a null side.
        event.registerBlockEntity(NeoForgeEnergyLookup.ENERGY, type, (be, side) ->
                be.sideConfig() != null ? be.sideConfig().energyView(side) : be.getEnergy());
    }
}
