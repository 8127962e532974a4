package za.co.weldedor.nerocompanion.chip;

import java.util.Optional;

import net.minecraft.resources.Identifier;

import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.entity.type.ChipCategory;
import za.co.weldedor.nerolandcore.upgrade.UpgradeType;

/// What a chip IS before its tier is applied.
///
/// <ul>
///   <li>{@code category} decides which chassis accept it;</li>
///   <li>{@code coreType}, when set, is the upgrade core type the chip counts as;</li>
///   <li>{@code unlocks}, when set, is the mode the chip switches on.</li>
/// </ul>
public record ChipKind(
        Identifier id,
        ChipCategory category,
        int maxTier,
        Optional<UpgradeType> coreType,
        Optional<CompanionMode> unlocks) {

    /**
     * The 1..3 bound matches the three-entry tier tables in ChipEffects and ChipItem; a larger
     * maxTier would index past them.
     */
    public ChipKind {
        if (maxTier < 1 || maxTier > 3) {
            throw new IllegalArgumentException("maxTier must be 1..3");
        }
    }

    /// The id's path, e.g. `"guard_protocol"`.
    public String name() {
        return id.getPath();
    }

    /// Chips with more than one tier get one item per tier.
    public boolean tiered() {
        return maxTier > 1;
    }

    /// Item registry name for a tier.
    public String itemName(int tier) {
        // Example: speed tier 2 is "speed_chip_2" and lamp is "lamp_chip". Moving a kind between
        // one tier and several renames its items.
        return tiered() ? name() + "_chip_" + tier : name() + "_chip";
    }
}
