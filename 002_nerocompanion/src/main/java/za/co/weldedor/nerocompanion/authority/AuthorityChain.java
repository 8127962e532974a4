package za.co.weldedor.nerocompanion.authority;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Pure authority evaluation.
 *
 * <p>{@link #decide} touches no live world state — every world fact arrives in an
 * {@link AuthorityFacts} — so the decision is testable without a Minecraft server.
 *
 * <p><b>The whole authority model is subtractive:</b> all providers allow to permit,
 * any one denies to forbid. No provider can widen authority the vanilla predicates
 * denied.
 *
 * <p>Security: FAIL CLOSED on every error path. A provider that throws denies with a
 * generic {@code provider_error}, and its failure is logged once per provider class.
 */
public final class AuthorityChain {

    /** Provider classes whose failure has already been logged. */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    private AuthorityChain() {
    }

    /**
     * Decides {@code query} from the pre-built facts, the rules snapshot and the
     * ordered provider chain. Exhaustive over {@link AuthorityAction} — adding an
     * action without a rule is a compile error, never a silent allow.
     *
     * @param facts     live world facts: the pure core's entire input
     * @param rules     snapshot of the reviewable behaviour toggles
     * @param providers the ordered {@link OwnerAuthority#providers()} chain
     * @param warnOnce  logs the first failure of each provider class (injected so the
     *                  method stays pure under test)
     */
    public static Decision decide(AuthorityAction action, AuthorityFacts facts,
                                  AuthorityRules rules, List<AuthorityProvider> providers,
                                  AuthorityQuery query, Consumer<String> warnOnce) {
        Decision vanilla = vanilla(action, facts, rules);
        if (vanilla.denied()) {
            return vanilla;
        }
        // The gate is consulted after the vanilla baseline and before any provider.
        if (!facts.gateOpen()) {
            return Decision.deny("gate");
        }

        for (AuthorityProvider provider : providers) {
            Decision answer;
            try {
                answer = provider.check(query);
            } catch (RuntimeException | LinkageError failure) {
                // FAIL CLOSED: a broken provider must never silently widen authority.
                String key = provider.getClass().getName();
                if (WARNED.add(key)) {
                    warnOnce.accept(key + " failed (" + failure.getClass().getSimpleName() + "); denying");
                }
                return Decision.deny("provider_error");
            }
            if (answer == null || answer.denied()) {
                return answer == null ? Decision.deny("provider") : answer;
            }
        }
        return Decision.ALLOW;
    }

    /**
     * The vanilla predicates plus the operator's {@link AuthorityRules}: the whole
     * subtractive baseline, before any claim provider is consulted.
     */
    static Decision vanilla(AuthorityAction action, AuthorityFacts facts,
                            AuthorityRules rules) {
        if (!facts.ownerOnline()) {
            return Decision.deny("owner_offline");
        }
        if (!facts.ownerSameDimension()) {
            return Decision.deny("other_dimension");
        }
        if (facts.ownerMode() == AuthorityFacts.OwnerMode.SPECTATOR) {
            return Decision.deny("spectator");
        }
        return switch (action) {
            case BREAK -> breakRules(facts, rules);
            case PLACE -> placeRules(facts);
            case OPEN -> openRules(facts);
            case ATTACK -> attackRules(facts, rules);
            case ENTER -> facts.withinWorldBorder()
                    ? Decision.ALLOW : Decision.deny("world_border");
        };
    }

    /** The owner's build permission: adventure-mode owners and owners who may not
     *  build are denied, then spawn protection, the border and interaction apply. */
    private static Decision buildRules(AuthorityFacts facts) {
        if (facts.ownerMode() == AuthorityFacts.OwnerMode.ADVENTURE || !facts.ownerMayBuild()) {
            return Decision.deny("cannot_build");
        }
        if (facts.spawnProtected()) {
            return Decision.deny("spawn_protection");
        }
        if (!facts.withinWorldBorder()) {
            return Decision.deny("world_border");
        }
        return facts.ownerMayInteract() ? Decision.ALLOW : Decision.deny("no_interact");
    }

    private static Decision breakRules(AuthorityFacts facts, AuthorityRules rules) {
        if (!rules.miningEnabled()) {
            return Decision.deny("mining_disabled");
        }
        Decision build = buildRules(facts);
        if (build.denied()) {
            return build;
        }
        if (facts.destroySpeed() < 0.0F) {
            return Decision.deny("unbreakable");
        }
        if (facts.unmineable()) {
            return Decision.deny("unmineable");
        }
        if (facts.hasBlockEntity()) {
            return Decision.deny("block_entity");
        }
        return Decision.ALLOW;
    }

    private static Decision placeRules(AuthorityFacts facts) {
        return buildRules(facts);
    }

    private static Decision openRules(AuthorityFacts facts) {
        if (!facts.withinWorldBorder()) {
            return Decision.deny("world_border");
        }
        if (!facts.ownerMayInteract()) {
            return Decision.deny("no_interact");
        }
        return facts.containerLocked() ? Decision.deny("locked") : Decision.ALLOW;
    }

    private static Decision attackRules(AuthorityFacts facts, AuthorityRules rules) {
        if (!rules.combatEnabled()) {
            return Decision.deny("combat_disabled");
        }
        return switch (facts.targetKind()) {
            case NONE -> Decision.deny("no_target");
            case OWNER -> Decision.deny("target_owner");
            case ALLY -> Decision.deny("target_ally");
            case OWNED_BY_SOMEONE -> Decision.deny("target_owned");
            // Another owner's aggressive companion is fair game only with pvpBots on.
            case AGGRESSOR_COMPANION -> !rules.pvpBots() ? Decision.deny("target_owned")
                    : facts.targetPlayerInvulnerable() ? Decision.deny("target_invulnerable")
                    : !facts.ownerCanHarmTarget() ? Decision.deny("pvp_off") : Decision.ALLOW;
            case PROTECTED_MOB -> Decision.deny("target_protected");
            case PLAYER -> {
                if (!rules.pvpBots()) {
                    yield Decision.deny("pvp_off");
                }
                if (facts.targetPlayerInvulnerable()) {
                    yield Decision.deny("target_invulnerable");
                }
                yield facts.ownerCanHarmTarget() ? Decision.ALLOW : Decision.deny("pvp_off");
            }
            case OTHER -> Decision.ALLOW;
        };
    }
}
