// Stand-in for NeoForge's RegisterCapabilitiesEvent (net.neoforged.neoforge.capabilities): posted on the mod buses
// for the providers that expose capabilities on blocks. Written from the project's calls.
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {

    /** Starts a registration round: the providers of an earlier round (an earlier boot) are dropped. */
    public RegisterCapabilitiesEvent() {
        BlockCapability.clearAllProviders();
    }

    /** Exposes {@code capability} on every block entity of {@code blockEntityType}, answered by {@code provider}. */
    public <T, C, BE extends BlockEntity> void registerBlockEntity(BlockCapability<T, C> capability,
            BlockEntityType<BE> blockEntityType, ICapabilityProvider<? super BE, C, T> provider) {
        capability.register(blockEntityType, provider);
    }
}
