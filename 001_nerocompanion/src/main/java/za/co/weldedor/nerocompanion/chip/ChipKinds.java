/*
 * Builds a fixed catalogue of chip families as static constants, each created through add, which
 * puts the id in the nerocompanion namespace and records it in an insertion-ordered map. The
 * category helpers set the tier count: stat families get three tiers, and capability and cosmetic
 * families get one. Lookups, the ordered list and the creative-tab item count all read that one
 * map, which is filled during class initialisation and never changed afterwards.
 */
package za.co.weldedor.nerocompanion.chip;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.entity.type.ChipCategory;
import za.co.weldedor.nerolandcore.upgrade.UpgradeType;

/**
 * The complete chip catalogue — every family, what it stands in for, and how many
 * items it contributes to the creative tab.
 */
public final class ChipKinds {

    /** The namespace every chip item is registered under. */
    public static final String NAMESPACE = "nerocompanion";

    /**
     * This must be declared above the constants, because static fields initialise in source order
     * and add would otherwise write to a null map. Insertion order is kept so that all() lists
     * families in the order they are declared.
     */
    private static final Map<ResourceLocation, ChipKind> BY_ID = new LinkedHashMap<>();

    // --- Stat chips. ---

    public static final ChipKind SPEED = stat("speed", UpgradeType.SPEED);
    public static final ChipKind EFFICIENCY = stat("efficiency", UpgradeType.EFFICIENCY);
    public static final ChipKind RANGE = stat("range", UpgradeType.RANGE);
    public static final ChipKind CAPACITY = stat("capacity", UpgradeType.CAPACITY);
    /**
     * A null core becomes an empty coreType, so armour and vitality stand in for no core upgrade.
     */
    public static final ChipKind ARMOUR = stat("armour", null);
    public static final ChipKind VITALITY = stat("vitality", null);

    // --- Capability chips. ---

    // Unlocks the Guard companion mode.
    public static final ChipKind GUARD_PROTOCOL = add("guard_protocol", ChipCategory.CAPABILITY, 1,
            null, CompanionMode.GUARD);

    public static final ChipKind ORE_FILTER = capability("ore_filter");
    public static final ChipKind AUTO_DEPOSIT = capability("auto_deposit");
    public static final ChipKind CARGO_RACK = capability("cargo_rack");
    public static final ChipKind LAMP = capability("lamp");
    public static final ChipKind SALVAGE = capability("salvage");
    public static final ChipKind SILENT_RUNNING = capability("silent_running");
    public static final ChipKind RAD_SHIELDING = capability("rad_shielding");

    // --- Cosmetic chips. ---

    public static final ChipKind CHATTERBOX = cosmetic("chatterbox");
    public static final ChipKind HUSH = cosmetic("hush");
    public static final ChipKind EMOTE_PACK = cosmetic("emote_pack");
    public static final ChipKind SPARKLE_TRAIL = cosmetic("sparkle_trail");

    /**
     * Declared after the cosmetics, so it comes last in all() even though it is a capability chip.
     */
    public static final ChipKind SUIT_TENDER = capability("suit_tender");

    private ChipKinds() {
    }

    private static ChipKind stat(String name, UpgradeType core) {
        return add(name, ChipCategory.STAT, 3, core, null);
    }

    private static ChipKind capability(String name) {
        return add(name, ChipCategory.CAPABILITY, 1, null, null);
    }

    private static ChipKind cosmetic(String name) {
        return add(name, ChipCategory.COSMETIC, 1, null, null);
    }

    private static ChipKind add(String name, ChipCategory category, int maxTier,
                                UpgradeType core, CompanionMode unlocks) {
        // A tier count outside 1..3 makes the ChipKind constructor throw, which would fail
        // initialisation of this whole class.
        ChipKind kind = new ChipKind(ResourceLocation.fromNamespaceAndPath(NAMESPACE, name),
                category, maxTier, Optional.ofNullable(core), Optional.ofNullable(unlocks));
        // A repeated name replaces the earlier entry, so byId would no longer return the constant
        // declared first.
        BY_ID.put(kind.id(), kind);
        return kind;
    }

    /** Every family, registration order. */
    public static List<ChipKind> all() {
        // A copy, so callers cannot alter the catalogue.
        return List.copyOf(BY_ID.values());
    }

    /** A family by id, empty if the id is not a chip. */
    public static Optional<ChipKind> byId(ResourceLocation id) {
        return Optional.ofNullable(BY_ID.get(id));
    }

    /** The item count the catalogue contributes to the creative tab. */
    public static int itemCount() {
        int count = 0;
        // Each tier is its own item. Six stat families give 18, and nine capability and four
        // cosmetic families give 13, so 31 in all.
        for (ChipKind kind : BY_ID.values()) count += kind.maxTier();
        return count;
    }
}
