// Stand-in for the NeroLand core library's item data components (za.co.weldedor.nerolandcore.energy): ENERGY marks
// a stack as an energy item and holds its charge. Registered as "nerolandcore:energy" when this class loads.
// Written from the project's calls.
package za.co.weldedor.nerolandcore.energy;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import org.slf4j.LoggerFactory;

public final class CoreDataComponents {

    public static final DataComponentType<ItemEnergy> ENERGY = DataComponentType.<ItemEnergy>builder()
            .persistent(ItemEnergy.CODEC)
            .build();

    static {
        try {
            Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE,
                    Identifier.fromNamespaceAndPath("nerolandcore", "energy"), ENERGY);
        } catch (RuntimeException failure) {
            // The component still works on stacks in memory; only its saving depends on the registry.
            LoggerFactory.getLogger("NeroLandCore/Energy").warn("nerolandcore:energy not registered ({})",
                    failure.getMessage());
        }
    }

    private CoreDataComponents() {
    }
}
