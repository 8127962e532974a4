package za.co.weldedor.nerocompanion.fetch;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.registry.ModEntities;
import za.co.weldedor.nerocompanion.registry.ModItems;

/**
 * A fetch ball in flight, a vanilla-shaped throwable projectile.
 *
 * On impact it drops a REAL {@link ItemEntity} carrying the ball and records a
 * {@link FetchTargets} entry for the thrower.
 */
public class FetchBallEntity extends ThrowableItemProjectile {
    /** The player who threw the ball. */
    @Nullable private UUID throwerId;

    public FetchBallEntity(EntityType<? extends FetchBallEntity> type, Level level) {
        super(type, level);
    }

    /** Spawn a ball thrown from {@code player} in their look direction. */
    public static FetchBallEntity thrown(ServerLevel level, Player player, ItemStack stack) {
        FetchBallEntity ball = new FetchBallEntity(ModEntities.FETCH_BALL.get(), level);
        // The ball starts just under the thrower's eye level.
        ball.setPos(player.getX(), player.getEyeY() - 0.1, player.getZ());
        ball.setOwner(player);
        ball.setItem(stack);
        ball.throwerId = player.getUUID();
        // Zero roll offset, speed 1.1, inaccuracy 1.0.
        ball.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0f, 1.1f, 1.0f);
        return ball;
    }

    @Override
    protected Item getDefaultItem() {
        return ModItems.FETCH_BALL.get();
    }

    @Nullable
    public UUID throwerId() {
        return throwerId;
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        // Only the server drops the ball and records it. The isRemoved guard stops a second hit in
        // the same tick from dropping a duplicate ball.
        if (!(level() instanceof ServerLevel server) || isRemoved()) return;

        // The drop gets its own copy of the stack, so it does not share the projectile's item.
        ItemEntity drop = new ItemEntity(server, getX(), getY(), getZ(), getItem().copy());
        // The pickup delay is 10 ticks, half a second.
        drop.setPickUpDelay(10);
        server.addFreshEntity(drop);

        if (throwerId != null) {
            // The record is keyed by the dropped item's UUID, not this projectile's, because the
            // projectile is discarded below.
            FetchTargets.landed(drop.getUUID(), throwerId, server.getGameTime());
        }
        discard();
    }
}
