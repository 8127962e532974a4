// Stand-in for Minecraft's LivingEntity (net.minecraft.world.entity): an entity with health, attributes, equipment,
// damage and death, gravity and ground friction. Written from the project's calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Tracks health from the max-health attribute, armour-scaled damage, death, held-item use, and
 * gravity with drag. In this stub, movement input never becomes motion, and sleeping and gliding
 * always read false.
 */
public abstract class LivingEntity extends Entity {

    private static final double GRAVITY = 0.08;

    private final Map<Holder<Attribute>, AttributeInstance> attributes;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public float xxa;
    public float yya;
    public float zza;
    protected boolean jumping;
    public int hurtTime;
    public int deathTime;
    protected boolean dead;
    private ItemStack useItem = ItemStack.EMPTY;
    private int useItemRemaining;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private @Nullable LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private int lastHurtMobTimestamp;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        this.attributes = (supplier != null ? supplier : createLivingAttributes().build()).createInstances();
        this.health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        // Lists only max health, armour and speed, while Minecraft's living entities start with
        // more attributes, such as knockback resistance and armour toughness.
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.ARMOR).add(Attributes.MOVEMENT_SPEED);
    }

    // ---- attributes and health ----

    public @Nullable AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        return instance != null ? instance.getValue() : attribute.value().getDefaultValue();
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0F, Math.min(health, getMaxHealth()));
    }

    public void heal(float amount) {
        if (health > 0F) {
            setHealth(health + amount);
        }
    }

    public boolean isDeadOrDying() {
        return health <= 0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0F;
    }

    public int getArmorValue() {
        return (int) getAttributeValue(Attributes.ARMOR);
    }

    // ---- damage and death ----

    /** Takes {@code amount} less armour (4 % a point, up to 80 %); dies at zero health. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isRemoved() || dead || amount <= 0F) {
            return false;
        }
        // Armour alone sets the cut here: 10 damage against 10 armour gives 10 × (1 − 10/25) = 6.
        // Minecraft also weighs the damage against armour and toughness, which gives 8 for the
        // same hit, and limits repeat hits during its hurt cooldown.
        float taken = amount * (1F - Math.min(20, getArmorValue()) / 25F);
        if (source.getEntity() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            lastHurtByMobTimestamp = tickCount;
            attacker.lastHurtMobTimestamp = attacker.tickCount;
        }
        hurtTime = 10;
        setHealth(health - taken);
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    public void die(DamageSource source) {
        if (dead) {
            return;
        }
        dead = true;
        if (level() instanceof ServerLevel server) {
            dropAllDeathLoot(server, source);
        }
    }

    /**
     * Drops nothing in this stub, while Minecraft drops the loot table, equipment and experience
     * here.
     */
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
    }

    public @Nullable LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public int getLastHurtMobTimestamp() {
        return lastHurtMobTimestamp;
    }

    // ---- equipment ----

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public boolean isSleeping() {
        return false;
    }

    public boolean isFallFlying() {
        return false;
    }

    // ---- using an item (held right click) ----

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && !isUsingItem()) {
            useItem = stack;
            useItemRemaining = stack.getItem().getUseDuration(stack, this);
            usedHand = hand;
        }
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    /** Lets go of the item in use: the item hears how long it was held. */
    public void releaseUsingItem() {
        if (isUsingItem()) {
            ItemStack stack = useItem;
            stopUsingItem();
            stack.getItem().releaseUsing(stack, level(), this, useItemRemaining);
        }
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
    }

    private void tickUsingItem() {
        if (!isUsingItem()) {
            return;
        }
        if (getItemInHand(usedHand) != useItem) {
            stopUsingItem();
            return;
        }
        useItem.getItem().onUseTick(level(), this, useItem, useItemRemaining);
        if (--useItemRemaining <= 0) {
            releaseUsingItem();
        }
    }

    // ---- looking ----

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    public void setYHeadRot(float rot) {
        this.yHeadRot = rot;
    }

    public void setYBodyRot(float rot) {
        this.yBodyRot = rot;
    }

    public int getMaxHeadXRot() {
        return 40;
    }

    /** Whether nothing solid lies between this entity's eyes and {@code other}'s. */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) {
            return false;
        }
        // No 128-block distance limit applies here, unlike Minecraft's check.
        return level().clip(new ClipContext(getEyePosition(), other.getEyePosition(), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    // ---- ticking ----

    @Override
    public void tick() {
        super.tick();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (isDeadOrDying()) {
            tickDeath();
            return;
        }
        tickUsingItem();
        aiStep();
    }

    /** A dead body stays for 20 ticks, then leaves the level. */
    protected void tickDeath() {
        if (++deathTime >= 20 && !isRemoved()) {
            remove(RemovalReason.KILLED);
        }
    }

    public void aiStep() {
        if (isImmobile()) {
            xxa = 0F;
            zza = 0F;
            jumping = false;
        } else if (!level().isClientSide()) {
            serverAiStep();
        }
        if (jumping && onGround()) {
            Vec3 motion = getDeltaMovement();
            setDeltaMovement(motion.x, 0.42, motion.z);
        }
        travel();
    }

    protected void serverAiStep() {
    }

    protected boolean isImmobile() {
        return isDeadOrDying();
    }

    /** Applies this tick's motion, then gravity (unless floating) and drag. */
    protected void travel() {
        // Motion comes only from the existing delta and the jump. xxa and zza are never read here,
        // while Minecraft turns them into walking speed and uses each block's own friction.
        move(getDeltaMovement());
        Vec3 motion = getDeltaMovement();
        double dy = isNoGravity() ? motion.y * 0.91 : (motion.y - GRAVITY) * 0.98;
        double friction = onGround() ? 0.546 : 0.91;
        setDeltaMovement(motion.x * friction, dy, motion.z * friction);
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }
}
