package za.co.weldedor.nerocompanion.look;

import net.minecraft.resources.Identifier;

/**
 * Decides whether a player may wear a look. Pure: everything it needs arrives through
 * {@link Context}, so the advancement, item and season branches are testable offline.
 */
public final class LookUnlocks {

    public interface Context {
        int bondLevel();

        boolean advancementDone(Identifier id);

        boolean hasItem(Identifier id);

        /** "spring" / "summer" / "autumn" / "winter" / "festive" / "none". */
        String season();

        boolean hookOpen(Identifier id);

        /**
         * {@code shopOwned} is whether the player already bought the look; {@code shopCanSell}
         * is whether the shop can sell it now. Ownership is checked first.
         */
        default boolean shopCanSell(Identifier look, long price) {
            return false;
        }

        /**
         * Both shop defaults are false, so a context without shop support leaves shop looks
         * locked.
         */
        default boolean shopOwned(Identifier look) {
            return false;
        }
    }

    private LookUnlocks() {}

    /**
     * A look that does not fit the type is never unlocked, whatever its rule.
     */
    public static boolean unlocked(Look look, Identifier type, Context context) {
        if (!look.allows(type)) {
            return false;
        }
        UnlockRule rule = look.unlock();
        return switch (rule.kind()) {
            case DEFAULT -> true;
            case BOND -> context.bondLevel() >= rule.level();
            // An argument that does not parse as an id stays locked without consulting the
            // context.
            case ADVANCEMENT -> id(rule) != null && context.advancementDone(id(rule));
            case ITEM -> id(rule) != null && context.hasItem(id(rule));
            case HOOK -> id(rule) != null && context.hookOpen(id(rule));
            // Exact match. The parser stores seasons lowercase and never stores "none".
            case SEASON -> rule.arg().equals(context.season());
            // Ownership is checked first, so a bought look stays wearable even when the shop
            // cannot sell.
            case SHOP -> context.shopOwned(look.id())
                    || rule.price() > 0 && context.shopCanSell(look.id(), rule.price());
        };
    }

    private static Identifier id(UnlockRule rule) {
        return Identifier.tryParse(rule.arg());
    }
}
