// Stand-in for Minecraft's ItemEntity (net.minecraft.world.entity.item): an item stack lying in the world; it falls,
// and a player touching it picks it up once its pickup delay has run out. Written from the project's calls.
package net.minecraft.world.entity.item;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import com.mojang.serialization.Codec;

import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {

    private static final int LIFETIME = 6000;

    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;
    private int age;
    private @Nullable UUID thrower;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setItem(stack);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack stack) {
        this.item = stack;
    }

    public void setPickUpDelay(int ticks) {
        this.pickupDelay = ticks;
    }

    public void setDefaultPickUpDelay() {
        setPickUpDelay(10);
    }

    public boolean hasPickUpDelay() {
        return pickupDelay > 0;
    }

    public void setThrower(Entity entity) {
        this.thrower = entity.getUUID();
    }

    /** Whoever threw or dropped this item, if still in the level. */
    public @Nullable Entity getOwner() {
        return thrower != null && level() instanceof ServerLevel server ? server.getEntity(thrower) : null;
    }

    /**
     * Unlike Minecraft, items here never merge with nearby equal stacks, and a pickup delay of
     * 32767 still counts down instead of holding forever.
     */
    @Override
    public void tick() {
        super.tick();
        if (item.isEmpty()) {
            discard();
            return;
        }
        if (pickupDelay > 0) {
            pickupDelay--;
        }
        if (!isNoGravity()) {
            Vec3 motion = getDeltaMovement();
            setDeltaMovement(motion.x * 0.98, (motion.y - 0.04) * 0.98, motion.z * 0.98);
        }
        move(getDeltaMovement());
        if (onGround()) {
            Vec3 motion = getDeltaMovement();
            // Ground friction is a flat half here, where Minecraft scales it by the slipperiness
            // of the block underneath.
            setDeltaMovement(motion.x * 0.5, motion.y, motion.z * 0.5);
        }
        if (++age >= LIFETIME) {
            discard();
            return;
        }
        // Pickup runs from the item's own tick in this stub; in Minecraft the player's touch
        // handling does it.
        if (pickupDelay == 0 && level() instanceof ServerLevel server) {
            for (Player player : server.getEntitiesOfClass(Player.class, getBoundingBox().inflate(1.0, 0.5, 1.0),
                    p -> p.isAlive() && !p.isSpectator())) {
                playerTouch(player);
                if (isRemoved()) {
                    return;
                }
            }
        }
    }

    /** A player touching the item takes what fits in its inventory. */
    public void playerTouch(Player player) {
        if (pickupDelay > 0 || item.isEmpty()) {
            return;
        }
        player.getInventory().add(item);
        if (item.isEmpty()) {
            discard();
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.store("Item", ItemStack.OPTIONAL_CODEC, item);
        output.store("PickupDelay", Codec.INT, pickupDelay);
        output.store("Age", Codec.INT, age);
        if (thrower != null) {
            output.store("Thrower", UUIDUtil.CODEC, thrower);
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        input.read("Item", ItemStack.OPTIONAL_CODEC).ifPresent(this::setItem);
        input.read("PickupDelay", Codec.INT).ifPresent(this::setPickUpDelay);
        input.read("Age", Codec.INT).ifPresent(a -> age = a);
        input.read("Thrower", UUIDUtil.CODEC).ifPresent(t -> thrower = t);
    }
}
