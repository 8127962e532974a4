/*
 * Builds the fixed chip palette as static constants, each created through add, which wraps it in a
 * ChipKind with a namespaced identifier and records it in an insertion-ordered map. Stat chips get
 * three tiers and may count as an upgrade core; capability and cosmetic chips get one tier, and of
 * these only the guard protocol unlocks a mode. The map is filled completely during class
 * initialization, so all, byId and itemCount always see the whole palette.
 */
package za.co.weldedor.nerocompanion.chip;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.entity.type.ChipCategory;
import za.co.weldedor.nerolandcore.upgrade.UpgradeType;

/// The chip palette, in registration order.
public final class ChipKinds {

    /// Identifier namespace for chips.
    public static final String NAMESPACE = "nerocompanion";

    /// Insertion-ordered palette, keyed by id.
    private static final Map<Identifier, ChipKind> BY_ID = new LinkedHashMap<>();

    // -- Stat chips: three tiers; some also count as an upgrade core ------

    public static final ChipKind SPEED = stat("speed", UpgradeType.SPEED);
    public static final ChipKind EFFICIENCY = stat("efficiency", UpgradeType.EFFICIENCY);
    public static final ChipKind RANGE = stat("range", UpgradeType.RANGE);
    public static final ChipKind CAPACITY = stat("capacity", UpgradeType.CAPACITY);
    /**
     * A null core type becomes an empty Optional in add, so armour and vitality count towards no
     * core.
     */
    public static final ChipKind ARMOUR = stat("armour", null);
    public static final ChipKind VITALITY = stat("vitality", null);

    // -- Capability chips -------------------------------------------------

    public static final ChipKind GUARD_PROTOCOL = add("guard_protocol", ChipCategory.CAPABILITY, 1, null, CompanionMode.GUARD);
    public static final ChipKind ORE_FILTER = capability("ore_filter");
    public static final ChipKind AUTO_DEPOSIT = capability("auto_deposit");
    public static final ChipKind CARGO_RACK = capability("cargo_rack");
    public static final ChipKind LAMP = capability("lamp");
    public static final ChipKind SALVAGE = capability("salvage");
    public static final ChipKind SILENT_RUNNING = capability("silent_running");
    public static final ChipKind RAD_SHIELDING = capability("rad_shielding");

    // -- Cosmetic chips ---------------------------------------------------

    public static final ChipKind CHATTERBOX = cosmetic("chatterbox");
    public static final ChipKind HUSH = cosmetic("hush");
    public static final ChipKind EMOTE_PACK = cosmetic("emote_pack");
    public static final ChipKind SPARKLE_TRAIL = cosmetic("sparkle_trail");

    /**
     * Registered after the cosmetic chips, so it comes last in all().
     */
    public static final ChipKind SUIT_TENDER = capability("suit_tender");

    private ChipKinds() {
    }

    private static ChipKind stat(String name, UpgradeType coreType) {
        return add(name, ChipCategory.STAT, 3, coreType, null);
    }

    private static ChipKind capability(String name) {
        return add(name, ChipCategory.CAPABILITY, 1, null, null);
    }

    private static ChipKind cosmetic(String name) {
        return add(name, ChipCategory.COSMETIC, 1, null, null);
    }

    private static ChipKind add(String name, ChipCategory category, int maxTier, UpgradeType coreType, CompanionMode unlocks) {
        // ChipKind rejects a maxTier outside 1..3, which would fail initialization of this whole
        // class.
        ChipKind kind = new ChipKind(
                Identifier.fromNamespaceAndPath(NAMESPACE, name),
                category, maxTier, Optional.ofNullable(coreType), Optional.ofNullable(unlocks));
        // This runs while the constants are being initialized, so BY_ID must stay declared above
        // them. A repeated name would replace the earlier value but keep its original position.
        BY_ID.put(kind.id(), kind);
        return kind;
    }

    /// Palette in registration order.
    public static List<ChipKind> all() {
        // A copy, so callers cannot change the palette; registration order is kept.
        return List.copyOf(BY_ID.values());
    }

    /// Reverse lookup by id; empty for an unknown id.
    public static Optional<ChipKind> byId(Identifier id) {
        return Optional.ofNullable(BY_ID.get(id));
    }

    /// Total distinct chip items across the palette: one per tier of each chip.
    public static int itemCount() {
        // Six stat chips at three tiers plus thirteen single-tier chips give 18 + 13 = 31.
        int count = 0;
        for (ChipKind kind : BY_ID.values()) {
            count += kind.maxTier();
        }
        return count;
    }
}
