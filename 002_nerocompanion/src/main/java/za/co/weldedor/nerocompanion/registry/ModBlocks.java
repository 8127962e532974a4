/*
 * Registers three blocks in the nerocompanion namespace through the provider from
 * Services.REGISTRATION, so that service must resolve before this class loads. Each factory passes
 * its registry key into the properties with setId before the block is built. Calling init loads
 * the class, which runs the static registrations in declaration order.
 */
package za.co.weldedor.nerocompanion.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;

import za.co.weldedor.nerocompanion.charge.ChargingPadBlock;
import za.co.weldedor.nerocompanion.charge.CompanionBayBlock;
import za.co.weldedor.nerocompanion.charge.HandCrankChargerBlock;
import za.co.weldedor.nerocompanion.platform.Services;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider;

/** The charging pad, the companion bay and the hand-crank charger. */
public final class ModBlocks {
    /**
     * The one provider every entry here goes through, made when the class loads.
     */
    public static final RegistrationProvider<Block> BLOCKS = Services.REGISTRATION
            .provider(Registries.BLOCK, "nerocompanion");

    public static final RegistrationProvider.RegistryEntry<ChargingPadBlock> CHARGING_PAD = BLOCKS.register(
            "charging_pad", key -> new ChargingPadBlock(Block.Properties.of().setId(key).strength(1.5F).noCollision()));

    public static final RegistrationProvider.RegistryEntry<CompanionBayBlock> COMPANION_BAY = BLOCKS.register(
            "companion_bay", key -> new CompanionBayBlock(Block.Properties.of().setId(key).strength(2.0F)));

    public static final RegistrationProvider.RegistryEntry<HandCrankChargerBlock> HAND_CRANK_CHARGER = BLOCKS.register(
            "hand_crank_charger", key -> new HandCrankChargerBlock(Block.Properties.of().setId(key).strength(1.5F)));

    /**
     * Private: the class holds only static entries.
     */
    private ModBlocks() {
    }

    /** Class-load trigger; no entries are created here. */
    public static void init() {
    }
}
