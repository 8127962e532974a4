/*
 * Registers two menu types, one for a companion and one for the companion bay, under the
 * nerocompanion namespace. Each type is built from its menu class's constructor reference.
 */
package za.co.weldedor.nerocompanion.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;

import za.co.weldedor.nerocompanion.menu.BayMenu;
import za.co.weldedor.nerocompanion.menu.CompanionMenu;
import za.co.weldedor.nerocompanion.platform.Services;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider;

/** The companion and companion bay menus. */
public final class ModMenuTypes {
    public static final RegistrationProvider<MenuType<?>> TYPES = Services.REGISTRATION
            .provider(Registries.MENU, "nerocompanion");

    /**
     * VANILLA_SET ties each menu to the always-enabled vanilla feature flags, so neither menu
     * depends on an experimental feature toggle.
     */
    public static final RegistrationProvider.RegistryEntry<MenuType<CompanionMenu>> COMPANION = TYPES
            .register("companion", key -> new MenuType<>(CompanionMenu::new, FeatureFlags.VANILLA_SET));

    public static final RegistrationProvider.RegistryEntry<MenuType<BayMenu>> BAY = TYPES
            .register("companion_bay", key -> new MenuType<>(BayMenu::new, FeatureFlags.VANILLA_SET));

    private ModMenuTypes() {
    }

    /** Class-load trigger; no entries are created here. */
    public static void init() {
    }
}
