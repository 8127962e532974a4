package za.co.weldedor.nerocompanion.authority;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

import za.co.weldedor.nerocompanion.NeroCompanionCommon;
import za.co.weldedor.nerocompanion.config.NeroCompanionConfig;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerolandcore.protection.ClaimChecks;

/**
 * The runtime authority gate: a companion asks {@code may…} before it breaks, places,
 * opens, attacks or enters. It captures the live world into {@link AuthorityFacts} and
 * delegates to {@link AuthorityChain#decide}, whose {@link AuthorityProvider} chain can
 * only narrow.
 */
public final class OwnerAuthority {

    /** Registered external providers. */
    private static final List<AuthorityProvider> PROVIDERS = new CopyOnWriteArrayList<>();

    private OwnerAuthority() {
    }

    /**
     * Registers an extra authority provider. A provider may only DENY (return a denied
     * {@link Decision}) or ABSTAIN (return allow); an allow can never widen, since a
     * vanilla baseline already allowed the action before it runs.
     */
    public static void registerProvider(AuthorityProvider provider) {
        PROVIDERS.add(provider);
    }

    /** The provider chain, led by the core claims gate while it is active. */
    static List<AuthorityProvider> providers() {
        if (!ClaimChecks.active()) {
            return PROVIDERS;
        }
        List<AuthorityProvider> all = new ArrayList<>(PROVIDERS.size() + 1);
        all.add(CoreClaimsAuthority::check);
        all.addAll(PROVIDERS);
        return all;
    }

    /** Number of registered external providers (diagnostics only). */
    public static int providerCount() {
        return PROVIDERS.size();
    }

    /** Whether the bot may BREAK {@code pos} in {@code level}. */
    public static Decision mayBreak(CompanionEntity bot, ServerLevel level, BlockPos pos) {
        return decide(AuthorityAction.BREAK, bot, level, pos, null);
    }

    /** Whether the bot may PLACE a block at {@code pos}. */
    public static Decision mayPlace(CompanionEntity bot, ServerLevel level, BlockPos pos, BlockState state) {
        return decide(AuthorityAction.PLACE, bot, level, pos, null);
    }

    /** Whether the bot may OPEN (use) the container/block at {@code containerPos}. */
    public static Decision mayOpen(CompanionEntity bot, ServerLevel level, BlockPos containerPos) {
        return decide(AuthorityAction.OPEN, bot, level, containerPos, null);
    }

    /** Whether the bot may ATTACK {@code target}. */
    public static Decision mayAttack(CompanionEntity bot, Entity target) {
        if (!(bot.level() instanceof ServerLevel level)) {
            return Decision.deny("client");
        }
        return decide(AuthorityAction.ATTACK, bot, level, target.blockPosition(), target);
    }

    /** Whether the bot may ENTER {@code pos}: the world border, the gate and the providers. */
    public static Decision mayEnter(CompanionEntity bot, ServerLevel level, BlockPos pos) {
        return decide(AuthorityAction.ENTER, bot, level, pos, null);
    }

    /**
     * Whether {@code player} may use {@code pos}: build permission, spawn protection,
     * the world border and interaction, then the provider chain asked as a PLACE.
     * First denial wins; any provider failure denies.
     */
    public static Decision playerMayUse(ServerPlayer player, ServerLevel level, BlockPos pos) {
        if (player.isSpectator() || !player.mayBuild()) {
            return Decision.deny("cannot_build");
        }
        if (level.getServer().isUnderSpawnProtection(level, pos, player)) {
            return Decision.deny("spawn_protection");
        }
        if (!level.getWorldBorder().isWithinBounds(pos) || !level.mayInteract(player, pos)) {
            return Decision.deny("no_interact");
        }
        AuthorityQuery query = new AuthorityQuery(AuthorityAction.PLACE, player.getUUID(), level, pos, null);
        for (AuthorityProvider provider : providers()) {
            Decision answer;
            try {
                answer = provider.check(query);
            } catch (RuntimeException | LinkageError failure) {
                return Decision.deny("provider_error");
            }
            if (answer == null || answer.denied()) {
                return answer == null ? Decision.deny("provider") : answer;
            }
        }
        return Decision.ALLOW;
    }

    private static Decision decide(AuthorityAction action, CompanionEntity bot,
                                   ServerLevel level, BlockPos pos, Entity target) {
        if (bot.ownerId() == null) {
            return Decision.deny("owner_offline");
        }
        AuthorityFacts facts = new VanillaAuthorityFacts(bot, level, pos, target);
        AuthorityQuery query = new AuthorityQuery(action, bot.ownerId(), level, pos, target);
        // Resolve toggles + providers per call so the config / a late-registered gate stays live.
        return AuthorityChain.decide(action, facts, NeroCompanionConfig.authorityRules(), providers(),
                query, message -> NeroCompanionCommon.LOGGER.warn(
                        "[NeroCompanion] authority provider {}", message));
    }
}
