/*
 * Registers the block entity types for the charging pad and the companion bay under the
 * nerocompanion namespace through the platform registration service. Each type binds a block
 * entity constructor to its block, and callers reach the types through CHARGING_PAD and
 * COMPANION_BAY once init has loaded the class.
 */
package za.co.weldedor.nerocompanion.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;

import za.co.weldedor.nerocompanion.charge.ChargingPadBlockEntity;
import za.co.weldedor.nerocompanion.charge.CompanionBayBlockEntity;
import za.co.weldedor.nerocompanion.platform.Services;
import za.co.weldedor.nerolandcore.registry.BlockEntityTypeCompat;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider;

/** Block entity types backing the charging pad and the companion bay. */
public final class ModBlockEntities {
    public static final RegistrationProvider<BlockEntityType<?>> TYPES = Services.REGISTRATION
            .provider(Registries.BLOCK_ENTITY_TYPE, "nerocompanion");

    /**
     * The block is read with get() inside the factory rather than when the class loads, so
     * ModBlocks.CHARGING_PAD only has to resolve when this factory is run.
     */
    public static final RegistrationProvider.RegistryEntry<BlockEntityType<ChargingPadBlockEntity>> CHARGING_PAD = TYPES
            .register("charging_pad", key -> BlockEntityTypeCompat.create(ChargingPadBlockEntity::new,
                    ModBlocks.CHARGING_PAD.get()));

    public static final RegistrationProvider.RegistryEntry<BlockEntityType<CompanionBayBlockEntity>> COMPANION_BAY =
            TYPES.register("companion_bay", key -> BlockEntityTypeCompat.create(
                    CompanionBayBlockEntity::new, ModBlocks.COMPANION_BAY.get()));

    private ModBlockEntities() {
    }

    /** Class-load trigger; no entries are created here. */
    public static void init() {
    }
}
