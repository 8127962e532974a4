package za.co.weldedor.nerocompanion.client;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import za.co.weldedor.nerocompanion.client.gui.UiFormat;
import za.co.weldedor.nerocompanion.entity.CompanionMode;

/** Small translation-lookup and number formatting helpers shared by the client screens. */
public final class ClientText {

    /** Trait ids in trait-index order. */
    private static final String[] TRAITS = {"curious", "loyal", "grumpy", "sleepy", "showoff", "shy"};

    private ClientText() {
    }

    /** "entity.<ns>.<path>" display name, or the unknown-type text when absent. */
    public static Component typeName(Optional<Identifier> type) {
        // An empty Optional gives the unknown-type text.
        return type.map(id -> Component.translatable("entity." + id.getNamespace() + "." + id.getPath()))
                .orElse(Component.translatable("gui.nerocompanion.unknown_type"));
    }

    /** Custom name wins over the type display name. */
    public static Component displayName(String customName, Optional<Identifier> type) {
        // An empty custom name falls back to the translated type name.
        return customName.isEmpty() ? typeName(type) : Component.literal(customName);
    }

    public static String traitId(int trait) {
        // floorMod wraps any index into the six traits: 6 gives "curious" and -1 gives "shy".
        return TRAITS[Math.floorMod(trait, TRAITS.length)];
    }

    public static Component traitName(int trait) {
        return Component.translatable("trait.nerocompanion." + traitId(trait));
    }

    public static Component modeName(CompanionMode mode) {
        return Component.translatable("mode.nerocompanion." + mode.id());
    }

    /** Formats a minute count as translated text via {@link UiFormat#duration}. */
    public static Component duration(double minutes) {
        UiFormat.Duration d = UiFormat.duration(minutes);
        return Component.translatable(d.key(), d.args());
    }

    /** Index of the companion type by its id path. */
    public static int typeIndex(Optional<Identifier> type) {
        // A missing type maps to "" and so shares index 0 with personal_drone.
        return switch (type.map(Identifier::getPath).orElse("")) {
            case "scout_drone" -> 1;
            case "mining_bot" -> 2;
            case "carry_bot" -> 3;
            case "repair_bot" -> 4;
            case "combat_bot" -> 5;
            case "scrapling" -> 6;
            default -> 0; // personal_drone and unknowns
        };
    }
}
