/*
 * Registers the mod's items: single items such as the capsule and remote, plain look items, block
 * items for three blocks, one spawn egg per companion type and one chip item per chip kind and
 * tier. Two static blocks build the spawn egg and chip tables as the class loads, in textual
 * order, so any field they read has to be declared above them. spawnEggs, chipsInOrder and
 * lookItems hand out ordered lists for the creative tab, and chip looks up a single kind and tier.
 */
package za.co.weldedor.nerocompanion.registry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

import za.co.weldedor.nerocompanion.chip.ChipItem;
import za.co.weldedor.nerocompanion.chip.ChipKind;
import za.co.weldedor.nerocompanion.chip.ChipKinds;
import za.co.weldedor.nerocompanion.item.CapsuleItem;
import za.co.weldedor.nerocompanion.item.CompanionSpawnEggItem;
import za.co.weldedor.nerocompanion.item.FetchBallItem;
import za.co.weldedor.nerocompanion.item.RemoteItem;
import za.co.weldedor.nerocompanion.item.ScrapEggItem;
import za.co.weldedor.nerocompanion.platform.Services;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider;

public final class ModItems {
    public static final RegistrationProvider<Item> ITEMS = Services.REGISTRATION
            .provider(Registries.ITEM, "nerocompanion");

    /**
     * Capsule and remote stacks hold one item each. Scrap eggs, fetch balls, hats and chips stack
     * to 16, and every other item keeps the default stack size.
     */
    public static final RegistrationProvider.RegistryEntry<Item> CAPSULE = ITEMS.register("capsule",
            key -> new CapsuleItem(new Item.Properties().setId(key).stacksTo(1)));

    public static final RegistrationProvider.RegistryEntry<Item> SCRAP_EGG = ITEMS.register("scrap_egg",
            key -> new ScrapEggItem(new Item.Properties().setId(key).stacksTo(16)));

    public static final RegistrationProvider.RegistryEntry<Item> REMOTE = ITEMS.register("remote",
            key -> new RemoteItem(new Item.Properties().setId(key).stacksTo(1)));

    // The fetch ball.
    public static final RegistrationProvider.RegistryEntry<Item> FETCH_BALL = ITEMS.register("fetch_ball",
            key -> new FetchBallItem(new Item.Properties().setId(key).stacksTo(16)));

    /** The blank chip. */
    public static final RegistrationProvider.RegistryEntry<Item> BLANK_CHIP = ITEMS.register("blank_chip",
            key -> new Item(new Item.Properties().setId(key)));

    // The look items.
    public static final RegistrationProvider.RegistryEntry<Item> HAZARD_DECAL = ITEMS.register("hazard_decal",
            key -> new Item(new Item.Properties().setId(key)));

    public static final RegistrationProvider.RegistryEntry<Item> SCRAP_SHELL = ITEMS.register("scrap_shell",
            key -> new Item(new Item.Properties().setId(key)));

    public static final RegistrationProvider.RegistryEntry<Item> HAT_HARD_HAT = ITEMS.register("hat_hard_hat",
            key -> new Item(new Item.Properties().setId(key).stacksTo(16)));

    public static final RegistrationProvider.RegistryEntry<Item> HAT_SUN_VISOR = ITEMS.register("hat_sun_visor",
            key -> new Item(new Item.Properties().setId(key).stacksTo(16)));

    public static final RegistrationProvider.RegistryEntry<Item> HAT_HEADLAMP = ITEMS.register("hat_headlamp",
            key -> new Item(new Item.Properties().setId(key).stacksTo(16)));

    /** All look items, in declaration order. */
    public static List<RegistrationProvider.RegistryEntry<Item>> lookItems() {
        // Builds a new immutable list on each call, in the order the creative tab shows the items.
        return List.of(HAZARD_DECAL, SCRAP_SHELL, HAT_HARD_HAT, HAT_SUN_VISOR, HAT_HEADLAMP);
    }

    /**
     * These call blockItem during static init, which loads ModBlocks here, but each block is only
     * read with get() when its item factory runs.
     */
    public static final RegistrationProvider.RegistryEntry<Item> CHARGING_PAD = blockItem("charging_pad", ModBlocks.CHARGING_PAD);
    public static final RegistrationProvider.RegistryEntry<Item> COMPANION_BAY = blockItem("companion_bay", ModBlocks.COMPANION_BAY);
    public static final RegistrationProvider.RegistryEntry<Item> HAND_CRANK_CHARGER =
            blockItem("hand_crank_charger", ModBlocks.HAND_CRANK_CHARGER);

    /**
     * Keyed by companion path, such as mining_bot. The LinkedHashMap keeps COMPANION_TYPES order,
     * and spawnEggs depends on that order.
     */
    private static final Map<String, RegistrationProvider.RegistryEntry<Item>> SPAWN_EGGS = new LinkedHashMap<>();

    static {
        // Unlike the creative tab's capsules, every type here gets an egg, the scrapling included.
        // Each egg is named from the path plus _spawn_egg, for example scrapling_spawn_egg, and
        // receives the full type id.
        for (var type : ModEntities.COMPANION_TYPES) {
            SPAWN_EGGS.put(type.getPath(), ITEMS.register(type.getPath() + "_spawn_egg",
                    key -> new CompanionSpawnEggItem(new Item.Properties().setId(key), type)));
        }
    }

    public static List<RegistrationProvider.RegistryEntry<Item>> spawnEggs() {
        // Returns a copy of the values, so callers cannot change the table.
        return List.copyOf(SPAWN_EGGS.values());
    }

    private static RegistrationProvider.RegistryEntry<Item> blockItem(String name,
            RegistrationProvider.RegistryEntry<? extends Block> block) {
        return ITEMS.register(name, key -> new BlockItem(block.get(),
                new Item.Properties().setId(key).useBlockDescriptionPrefix()));
    }

    // --- Chip items, one per kind and tier ---

    /** Chip items keyed by kind name and tier. */
    private static final Map<String, RegistrationProvider.RegistryEntry<Item>> CHIPS = new HashMap<>();
    /**
     * CHIPS is a HashMap with no iteration order, so CHIP_ORDER records registration order
     * separately for chipsInOrder.
     */
    private static final List<RegistrationProvider.RegistryEntry<Item>> CHIP_ORDER = new ArrayList<>();

    static {
        for (ChipKind kind : ChipKinds.all()) {
            // Tiers run from 1 to maxTier inclusive. A kind with maxTier 3 registers three items,
            // and a kind with maxTier below 1 registers none.
            for (int tier = 1; tier <= kind.maxTier(); tier++) {
                int t = tier; // lambda capture
                var entry = ITEMS.register(kind.itemName(tier),
                        key -> new ChipItem(new Item.Properties().setId(key).stacksTo(16), kind, t));
                // The lookup key joins the kind name and tier, so a kind named X at tier 2 is
                // stored under X#2. chip() must build its key the same way.
                CHIPS.put(kind.name() + "#" + tier, entry);
                CHIP_ORDER.add(entry);
            }
        }
    }

    /** The chip item for a kind at a tier, or null if there is none. */
    public static Item chip(ChipKind kind, int tier) {
        // A tier of 0, a tier above maxTier, or a kind whose name was never registered finds no
        // key, and the method returns null rather than throwing.
        var entry = CHIPS.get(kind.name() + "#" + tier);
        return entry == null ? null : entry.get();
    }

    /** All chip items, in registration order. */
    public static List<RegistrationProvider.RegistryEntry<Item>> chipsInOrder() {
        return List.copyOf(CHIP_ORDER);
    }

    private ModItems() {
    }

    /** Class-load trigger; no entries are created here. */
    public static void init() {
    }
}
