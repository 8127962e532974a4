package za.co.weldedor.nerocompanion.bond;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/**
 * Pure nameplate decoration for a deep bond: a heart prefix from level 3, and at the top level
 * a pink heart with a teal, underlined name.
 */
public final class BondNameplate {

    /** The teal of the name at the top bond level. */
    public static final int TEAL_BRIGHT = 0xA8F0EA;

    /** The heart colour at the top bond level. */
    public static final int BOND_PINK = 0xFF8CCF;

    /** The heart colour below the top bond level. */
    public static final int EYE_WHITE = 0xE8FCFA;

    /** The heart glyph. */
    public static final String HEART = "\u2764";

    private BondNameplate() {}

    /**
     * Decorate a resolved nameplate name by bond level. Levels below 3 are unadorned;
     * a trailing space separates the heart from the name.
     */
    public static Component decorate(Component name, int bondLevel) {
        // Levels 0 to 2 return the very same component, not a copy.
        if (bondLevel < 3) {
            return name;
        }
        // Any level at or above MAX_LEVEL counts as the top, including out-of-range values.
        boolean soulbond = bondLevel >= BondLevels.MAX_LEVEL;
        MutableComponent heart = Component.literal(HEART + " ")
                .withStyle(Style.EMPTY.withColor(soulbond ? BOND_PINK : EYE_WHITE));
        // At the top level the whole name is tinted teal and underlined.
        MutableComponent nameBody = name.copy();
        if (soulbond) {
            // Replacing the colour this way overrides any colour the name already carried.
            nameBody = nameBody.withStyle(Style.EMPTY.withColor(TEAL_BRIGHT).withUnderlined(true));
        }
        // The name is appended as a sibling of the heart, so below the top level it inherits
        // EYE_WHITE wherever its own style sets no colour.
        return heart.append(nameBody);
    }
}
