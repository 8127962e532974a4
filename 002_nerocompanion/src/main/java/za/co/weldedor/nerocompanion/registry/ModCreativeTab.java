/*
 * Registers the mod's creative tab and fills it in a fixed order. It shows a plain capsule, one
 * blueprint capsule per companion type except the scrapling, the scrap egg, the remote, the three
 * block items, the fetch ball and the blank chip, then all chips, look items and spawn eggs. The
 * contents are built in the displayItems callback, so they follow ModEntities.COMPANION_TYPES and
 * the ModItems lists as they stand when the tab is filled.
 */
package za.co.weldedor.nerocompanion.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.nerocompanion.platform.Services;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider;

public final class ModCreativeTab {
    private static final RegistrationProvider<CreativeModeTab> TABS = Services.REGISTRATION
            .provider(Registries.CREATIVE_MODE_TAB, "nerocompanion");

    /**
     * The tab sits in the top row at column 0, takes its title from the itemGroup.nerocompanion
     * translation key and uses a plain capsule as its icon.
     */
    public static final RegistrationProvider.RegistryEntry<CreativeModeTab> TAB = TABS
            .register("nerocompanion", key -> CreativeModeTab.builder(CreativeModeTab.Row.TOP, 0)
                    .title(Component.translatable("itemGroup.nerocompanion"))
                    .icon(() -> new ItemStack(ModItems.CAPSULE.get()))
                    .displayItems((params, out) -> {
                        out.accept(ModItems.CAPSULE.get());
                        for (var type : ModEntities.COMPANION_TYPES) {
                            // Scraplings get no blueprint capsule.
                            if (type.getPath().equals("scrapling")) {
                                continue;
                            }
                            // Each blueprint capsule is a fresh stack with BLUEPRINT set to the
                            // full type id. With the seven listed types this gives six capsules,
                            // because the scrapling is skipped.
                            ItemStack stack = new ItemStack(ModItems.CAPSULE.get());
                            ModDataComponents.BLUEPRINT.set(stack, type);
                            out.accept(stack);
                        }
                        out.accept(ModItems.SCRAP_EGG.get());
                        out.accept(ModItems.REMOTE.get());
                        out.accept(ModItems.CHARGING_PAD.get());
                        out.accept(ModItems.COMPANION_BAY.get());
                        out.accept(ModItems.HAND_CRANK_CHARGER.get());
                        out.accept(ModItems.FETCH_BALL.get());
                        out.accept(ModItems.BLANK_CHIP.get());
                        ModItems.chipsInOrder().forEach(chip -> out.accept(chip.get()));
                        ModItems.lookItems().forEach(look -> out.accept(look.get()));
                        ModItems.spawnEggs().forEach(egg -> out.accept(egg.get()));
                    })
                    .build());

    private ModCreativeTab() {
    }

    public static void init() {
    }
}
