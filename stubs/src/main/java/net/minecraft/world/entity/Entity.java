// Stand-in for Minecraft's Entity (net.minecraft.world.entity): anything with a position in a level that ticks.
// Plain physics: per-axis moves that stop at solid blocks. Written from the project's calls.
package net.minecraft.world.entity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.tags.FluidTags;

public abstract class Entity {

    /** Why an entity leaves its level. */
    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }
    }

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final Codec<List<Double>> DOUBLES = Codec.DOUBLE.listOf();

    private final EntityType<?> type;
    private Level level;
    private final int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    private double x;
    private double y;
    private double z;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    public boolean horizontalCollision;
    public boolean noPhysics;
    public int tickCount;
    private boolean noGravity;
    private boolean silent;
    private boolean invisible;
    private boolean shiftKeyDown;
    private @Nullable Component customName;
    private boolean customNameVisible;
    private @Nullable RemovalReason removalReason;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder();
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    // ---- identity ----

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public RandomSource getRandom() {
        return random;
    }

    public DamageSources damageSources() {
        return new DamageSources();
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.INSTANCE;
    }

    // ---- position and movement ----

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int getBlockX() {
        return Mth.floor(x);
    }

    public int getBlockZ() {
        return Mth.floor(z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.xo = this.xOld = x;
        this.yo = this.yOld = y;
        this.zo = this.zOld = z;
        setYRot(yRot);
        setXRot(xRot);
        this.yRotO = yRot;
        this.xRotO = xRot;
    }

    public void teleportTo(double x, double y, double z) {
        snapTo(x, y, z, yRot, xRot);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double dx, double dy, double dz) {
        setDeltaMovement(new Vec3(dx, dy, dz));
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public float getYHeadRot() {
        // Returns the body yaw. Minecraft's living entities keep a separate head yaw.
        return yRot;
    }

    public boolean onGround() {
        return onGround;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    /** Moves by {@code delta}, one axis at a time (y, x, z), stopping any axis that would enter a solid block. */
    public void move(Vec3 delta) {
        if (noPhysics) {
            setPos(x + delta.x, y + delta.y, z + delta.z);
            return;
        }
        // A blocked axis is dropped whole, so the entity stays where it was rather than closing up
        // to the wall as Minecraft's collision does. There is also no stepping up onto blocks.
        boolean wasFalling = delta.y < 0;
        double dy = clear(0, delta.y, 0) ? delta.y : 0;
        double dx = clear(delta.x, dy, 0) ? delta.x : 0;
        double dz = clear(dx, dy, delta.z) ? delta.z : 0;
        horizontalCollision = dx != delta.x || dz != delta.z;
        onGround = wasFalling && dy != delta.y || delta.y == 0 && !clear(dx, -0.05, dz);
        if (dy != delta.y) {
            deltaMovement = new Vec3(deltaMovement.x, 0, deltaMovement.z);
        }
        setPos(x + dx, y + dy, z + dz);
    }

    private boolean clear(double dx, double dy, double dz) {
        return level.noCollision(this, getBoundingBox().move(dx, dy, dz).inflate(-1.0E-4));
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + getBbHeight(), z + half);
    }

    public float getEyeHeight() {
        // Always 85% of the height here. In Minecraft each entity type may set its own eye height.
        return getBbHeight() * 0.85F;
    }

    public double getEyeY() {
        return y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    public Vec3 getEyePosition(float partialTick) {
        // Ignores the partial tick. Minecraft interpolates between the previous and current
        // position.
        return getEyePosition();
    }

    /** The unit vector this entity looks along. */
    public Vec3 getViewVector(float partialTick) {
        // Uses the current angles and ignores the partial tick. Minecraft uses the partial tick to
        // interpolate the pitch and yaw.
        float pitch = getXRot() * Mth.DEG_TO_RAD;
        float yaw = -getYHeadRot() * Mth.DEG_TO_RAD;
        float cosPitch = Mth.cos(pitch);
        return new Vec3(Mth.sin(yaw) * cosPitch, -Mth.sin(pitch), Mth.cos(yaw) * cosPitch);
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0F);
    }

    public double distanceToSqr(double ox, double oy, double oz) {
        double dx = x - ox;
        double dy = y - oy;
        double dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    public double distanceToSqr(Vec3 point) {
        return distanceToSqr(point.x, point.y, point.z);
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    /** Whether the body is inside a block that stops movement. */
    public boolean isInWall() {
        // Tests the whole body shrunk by 0.1 on each side. Minecraft tests only a thin box at eye
        // height.
        return !noPhysics && !level.noCollision(this, getBoundingBox().inflate(-0.1));
    }

    public boolean isInLava() {
        // Looks only at the fluid in the block at the feet. Minecraft tracks fluid contact over
        // the whole bounding box each tick.
        return level.getFluidState(blockPosition()).is(FluidTags.LAVA);
    }

    public boolean isInWater() {
        // Any fluid that is not lava counts as water here.
        return !level.getFluidState(blockPosition()).isEmpty() && !isInLava();
    }

    // ---- state ----

    public boolean isSilent() {
        return silent;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    public boolean isPassenger() {
        // Always false, since this stub has no riding. In Minecraft an entity with a vehicle is a
        // passenger.
        return false;
    }

    protected boolean canRide(Entity vehicle) {
        return true;
    }

    public boolean isPushable() {
        // Always true here. Minecraft's base Entity answers false, and living entities and some
        // others opt in.
        return true;
    }

    public boolean isAlliedTo(@Nullable Entity other) {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    public @Nullable Component getCustomName() {
        return customName;
    }

    public void setCustomName(@Nullable Component name) {
        this.customName = name;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    public Component getName() {
        return customName != null ? customName : getTypeName();
    }

    protected Component getTypeName() {
        return Component.translatable(type.getDescriptionId());
    }

    public Component getDisplayName() {
        return getName();
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    /** Leaves the level for {@code reason}; the level drops removed entities after its tick. */
    public void remove(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
            onRemoval(reason);
        }
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void onRemoval(RemovalReason reason) {
    }

    protected void removeAfterChangingDimensions() {
        remove(RemovalReason.CHANGED_DIMENSION);
    }

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    public void handleEntityEvent(byte id) {
    }

    /** A player's right click on this entity. */
    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    // ---- ticking ----

    public void tick() {
        baseTick();
    }

    public void baseTick() {
        xo = xOld = x;
        yo = yOld = y;
        zo = zOld = z;
        yRotO = yRot;
        xRotO = xRot;
        tickCount++;
        if (y < level.getMinY() - 64) {
            discard();
        }
    }

    // ---- saving ----

    /** Writes this entity's state (without its type id). */
    public void saveWithoutId(ValueOutput output) {
        output.store("Pos", DOUBLES, List.of(x, y, z));
        output.store("Motion", DOUBLES, List.of(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        output.store("Rotation", Codec.FLOAT.listOf(), List.of(yRot, xRot));
        output.store("UUID", UUIDUtil.CODEC, uuid);
        output.store("NoGravity", Codec.BOOL, noGravity);
        if (customName != null) {
            // Saves plain text, so styling is lost on load. Minecraft saves the full text
            // component.
            output.store("CustomName", Codec.STRING, customName.getString());
        }
        addAdditionalSaveData(output);
    }

    /** Reads what {@link #saveWithoutId} wrote. */
    public void load(ValueInput input) {
        input.read("Pos", DOUBLES).filter(p -> p.size() == 3).ifPresent(p -> snapTo(p.get(0), p.get(1), p.get(2), yRot, xRot));
        input.read("Motion", DOUBLES).filter(m -> m.size() == 3).ifPresent(m -> setDeltaMovement(m.get(0), m.get(1), m.get(2)));
        input.read("Rotation", Codec.FLOAT.listOf()).filter(r -> r.size() == 2).ifPresent(r -> {
            setYRot(r.get(0));
            setXRot(r.get(1));
        });
        input.read("UUID", UUIDUtil.CODEC).ifPresent(this::setUUID);
        input.read("NoGravity", Codec.BOOL).ifPresent(this::setNoGravity);
        input.read("CustomName", Codec.STRING).ifPresent(name -> setCustomName(Component.literal(name)));
        readAdditionalSaveData(input);
    }

    protected void addAdditionalSaveData(ValueOutput output) {
    }

    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + " @ " + String.format("%.2f, %.2f, %.2f", x, y, z) + "]";
    }
}
