package za.co.weldedor.nerocompanion.authority;

/**
 * One provider's opinion on an {@link AuthorityQuery}. Providers run only
 * AFTER every vanilla baseline predicate has allowed, so they can only narrow.
 * Return {@link Decision#ALLOW} to abstain; returning {@code null} is treated
 * as a denial.
 */
@FunctionalInterface
public interface AuthorityProvider {

    /** Answers {@code query}: a denial to forbid, {@link Decision#ALLOW} to abstain. */
    Decision check(AuthorityQuery query);

}
