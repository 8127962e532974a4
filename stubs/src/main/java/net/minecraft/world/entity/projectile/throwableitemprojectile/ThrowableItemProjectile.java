// Stand-in for Minecraft's ThrowableItemProjectile (net.minecraft.world.entity.projectile.throwableitemprojectile):
// a thrown item that flies under gravity and reports the first block or entity it hits.
// Written from the project's calls.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class ThrowableItemProjectile extends Entity {

    private ItemStack item = ItemStack.EMPTY;
    private @Nullable UUID owner;

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    protected abstract Item getDefaultItem();

    public ItemStack getItem() {
        return item.isEmpty() ? new ItemStack(getDefaultItem()) : item;
    }

    public void setItem(ItemStack stack) {
        this.item = stack.copyWithCount(1);
    }

    public void setOwner(@Nullable Entity entity) {
        this.owner = entity == null ? null : entity.getUUID();
    }

    public @Nullable Entity getOwner() {
        return owner != null && level() instanceof ServerLevel server ? server.getEntity(owner) : null;
    }

    /** Sets the flight along the shooter's look, at {@code velocity} blocks a tick. */
    public void shootFromRotation(Entity shooter, float xRot, float yRot, float roll, float velocity, float inaccuracy) {
        // The inaccuracy argument and the shooter's own motion are ignored here; Minecraft adds
        // both.
        float x = -Mth.sin(yRot * Mth.DEG_TO_RAD) * Mth.cos(xRot * Mth.DEG_TO_RAD);
        float y = -Mth.sin((xRot + roll) * Mth.DEG_TO_RAD);
        float z = Mth.cos(yRot * Mth.DEG_TO_RAD) * Mth.cos(xRot * Mth.DEG_TO_RAD);
        setDeltaMovement(new Vec3(x, y, z).normalize().scale(velocity));
        setYRot(yRot);
        setXRot(xRot);
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 from = position();
        Vec3 to = from.add(getDeltaMovement());
        HitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Entity owner = getOwner();
        List<LivingEntity> struck = level().getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().expandTowards(getDeltaMovement().x, getDeltaMovement().y, getDeltaMovement().z).inflate(0.3),
                e -> e != owner && e.isAlive() && !e.isSpectator());
        // Any entity found wins, even one beyond the block, unlike Minecraft, which takes the
        // closest hit up to the block.
        if (!struck.isEmpty()) {
            hit = new EntityHitResult(struck.get(0));
        }
        if (hit.getType() != HitResult.Type.MISS) {
            Vec3 at = hit.getLocation();
            setPos(at.x, at.y, at.z);
            onHit(hit);
            return;
        }
        setPos(to.x, to.y, to.z);
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x * 0.99, motion.y * 0.99 - 0.03, motion.z * 0.99);
    }

    /**
     * Entity hits reach no handler here, unlike Minecraft, which passes them to onHitEntity.
     */
    protected void onHit(HitResult result) {
        if (result instanceof BlockHitResult block) {
            onHitBlock(block);
        }
    }

    protected void onHitBlock(BlockHitResult result) {
    }
}
