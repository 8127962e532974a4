package za.co.weldedor.nerocompanion.chip;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.entity.ChipStack;
import za.co.weldedor.nerolandcore.upgrade.UpgradeContainer;
import za.co.weldedor.nerolandcore.upgrade.UpgradeType;

/// A chip item. Behaviour is one `Item` class specialised by {@link ChipKind}
/// and a tier.
public class ChipItem extends Item {

    /// Classifies stacks in an upgrade container by the core type their chip counts towards.
    public static final UpgradeContainer.Classifier CLASSIFIER = ChipItem::coreTypeOf;

    /**
     * Three entries, matching the 1..3 tier range ChipKind enforces.
     */
    private static final String[] NUMERALS = {"I", "II", "III"};

    private final ChipKind kind;
    private final int tier;

    public ChipItem(Properties properties, ChipKind kind, int tier) {
        super(properties);
        this.kind = kind;
        this.tier = tier;
    }

    public ChipKind kind() {
        return kind;
    }

    public int tier() {
        return tier;
    }

    /// The {@link ChipStack} this item installs as.
    public ChipStack toChipStack() {
        return new ChipStack(kind.id(), tier);
    }

    /// The core type a stack counts towards, or {@code null} if it is not a
    /// chip or its chip has no core type.
    @Nullable
    public static UpgradeType coreTypeOf(ItemStack stack) {
        // Non-chip stacks and chips without a core type both map to null, so the container does
        // not count them as cores.
        return stack.getItem() instanceof ChipItem chip
                ? chip.kind.coreType().orElse(null)
                : null;
    }

    // -- Display ----------------------------------------------------------

    /// Roman numeral for a tier, clamped to I..III.
    public static String numeral(int tier) {
        // Out-of-range tiers are clamped rather than rejected: 0 prints "I" and 5 prints "III".
        return NUMERALS[Math.max(1, Math.min(3, tier)) - 1];
    }

    /// The strength a chip delivers at a tier, as printed in its tooltip.
    /// Chips without a scaled effect have no magnitude — zero.
    public static int magnitude(ChipKind kind, int tier) {
        // These figures must match ChipEffects: speed 10 per tier, efficiency 15/25/35 and
        // capacity 25/50/75 percent, range and armour 2 per tier, vitality 4 per tier. Example:
        // capacity tier 2 prints 50.
        if (kind.equals(ChipKinds.SPEED)) {
            return 10 * tier;
        }
        if (kind.equals(ChipKinds.EFFICIENCY)) {
            return new int[] {15, 25, 35}[tier - 1];
        }
        if (kind.equals(ChipKinds.CAPACITY)) {
            return new int[] {25, 50, 75}[tier - 1];
        }
        if (kind.equals(ChipKinds.RANGE) || kind.equals(ChipKinds.ARMOUR)) {
            return 2 * tier;
        }
        if (kind.equals(ChipKinds.VITALITY)) {
            return 4 * tier;
        }
        return 0;
    }

    /// The chip's description, emitted as tooltip lines: category and tier,
    /// effect, and the core type it counts as, if any.
    public static void describe(ChipKind kind, int tier, Consumer<Component> tooltip) {
        tooltip.accept(Component.translatable(
                "chip.nerocompanion.line",
                        Component.translatable(
                                "chip.nerocompanion.category." + kind.category().id()),
                        numeral(tier))
                .withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable(
                        "chip.nerocompanion." + kind.name() + ".effect",
                        magnitude(kind, tier))
                .withStyle(ChatFormatting.DARK_AQUA));
        // Locale.ROOT keeps the lang key the same under any default locale, where locale-sensitive
        // lower-casing could change letters such as I.
        kind.coreType().ifPresent(core -> tooltip.accept(Component.translatable(
                        "chip.nerocompanion.core",
                        Component.translatable(
                                "chip.nerocompanion.core." + core.name().toLowerCase(Locale.ROOT)))
                .withStyle(ChatFormatting.DARK_GRAY)));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        // The base item's lines come first; the chip lines are appended after them.
        super.appendHoverText(stack, context, display, tooltip, flag);
        describe(kind, tier, tooltip);
    }
}
