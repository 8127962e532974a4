package za.co.weldedor.nerocompanion.authority;

/**
 * The result of one {@link AuthorityChain#decide} evaluation.
 *
 * <p>{@link #reasonKey()} is a fixed, translatable {@code authority.nerocompanion.*}
 * key, so a permission hook can never echo another mod's text into chat.
 */
public record Decision(boolean allowed, String reasonKey) {

    public static final Decision ALLOW =
            new Decision(true, "authority.nerocompanion.allowed");

    public static Decision deny(String reason) {
        return new Decision(false, "authority.nerocompanion." + reason);
    }

    public boolean denied() {
        return !allowed;
    }
}
