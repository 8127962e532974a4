package za.co.weldedor.nerocompanion.chip;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.entity.type.ChipCategory;
import za.co.weldedor.nerolandcore.upgrade.UpgradeType;

/**
 * A chip family — what id it has, what it is for, how high it tiers, and which
 * core upgrade (if any) it stands in for.
 *
 * @param id       The family id ({@code nerocompanion:<name>}).
 * @param category Where it may be installed.
 * @param maxTier  Number of tiers, {@code 1} to {@code 3}.
 * @param coreType The shared core upgrade this stands in for, if any.
 * @param unlocks  A companion mode a capability chip enables, if any.
 */
public record ChipKind(ResourceLocation id, ChipCategory category, int maxTier,
                       Optional<UpgradeType> coreType, Optional<CompanionMode> unlocks) {

    public ChipKind {
        // Tiers run 1 to 3, so a family outside that range fails when its constant is built.
        if (maxTier < 1 || maxTier > 3) throw new IllegalArgumentException("maxTier must be 1..3");
    }

    /** The family's own name, e.g. {@code "efficiency"}. */
    public String name() {
        return id.getPath();
    }

    /** Whether the family has more than one tier. */
    public boolean tiered() {
        return maxTier > 1;
    }

    /** The registry path of one tier, e.g. {@code "efficiency_chip_2"}. */
    public String itemName(int tier) {
        // Single-tier families carry no tier suffix: tier 2 of efficiency gives
        // "efficiency_chip_2", while lamp is always "lamp_chip".
        return tiered() ? name() + "_chip_" + tier : name() + "_chip";
    }
}
