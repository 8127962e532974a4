package za.co.weldedor.nerocompanion.authority;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * One question for the {@link AuthorityChain}: may this owner's companion perform this
 * {@code action} here? Providers inspect the query to apply claim / permission logic
 * (e.g. "may {@code owner} break blocks at {@code pos}?").
 *
 * @param action    what is being asked
 * @param owner     the owner on whose behalf the companion acts
 * @param level     the target dimension, or {@code null}
 * @param pos       the block position involved, or {@code null}
 * @param target    the entity involved (attack target), or {@code null}
 */
public record AuthorityQuery(
        AuthorityAction action,
        UUID owner,
        @Nullable ServerLevel level,
        @Nullable BlockPos pos,
        @Nullable Entity target) {
}
