package za.co.weldedor.nerocompanion.look;

import net.minecraft.resources.ResourceLocation;

/**
 * The rule for whether a player may change into a look.
 *
 * <p>Everything that asks whether a look can be worn answers through {@link #unlocked}.
 */
public final class LookUnlocks {
    /**
     * What is known about one player and one companion.
     */
    public interface Context {
        /** This companion's bond level. */
        int bondLevel();

        /** Whether an advancement is complete. */
        boolean advancementDone(ResourceLocation advancement);

        /** Whether the inventory holds at least one of an item. */
        boolean hasItem(ResourceLocation item);

        /** The current season key. */
        String season();

        /** Whether a progression hook has opened. */
        boolean hookOpen(ResourceLocation hook);

        /** Whether the shop can sell this look. */
        default boolean shopCanSell(ResourceLocation look, long price) {
            // With these defaults, a context that overrides neither method never opens a shop
            // look.
            return false;
        }

        /** Whether the player already bought this look. */
        default boolean shopOwned(ResourceLocation look) {
            return false;
        }
    }

    private LookUnlocks() {
    }

    /** Whether this player may wear this look on this companion type. */
    public static boolean unlocked(Look look, ResourceLocation companionType, Context context) {
        if (!look.allows(companionType)) {
            return false;
        }
        UnlockRule rule = look.unlock();
        return switch (rule.kind()) {
            case DEFAULT -> true;
            // The bond level must reach the rule's level: a rule at 2 opens at bond 2, 3 and 4.
            case BOND -> context.bondLevel() >= rule.level();
            case ADVANCEMENT -> id(rule) != null && context.advancementDone(id(rule));
            case ITEM -> id(rule) != null && context.hasItem(id(rule));
            case HOOK -> id(rule) != null && context.hookOpen(id(rule));
            // The season match is exact and case-sensitive. The parser stores seasons in lower
            // case.
            case SEASON -> rule.arg().equals(context.season());
            // An owned look is open; a priced look also counts while the shop can sell it.
            case SHOP -> context.shopOwned(look.id())
                    || rule.price() > 0 && context.shopCanSell(look.id(), rule.price());
        };
    }

    private static ResourceLocation id(UnlockRule rule) {
        return ResourceLocation.tryParse(rule.arg());
    }
}
