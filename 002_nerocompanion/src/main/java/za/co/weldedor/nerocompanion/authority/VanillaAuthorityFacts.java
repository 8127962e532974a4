package za.co.weldedor.nerocompanion.authority;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.platform.Services;
import za.co.weldedor.nerocompanion.registry.ModTags;
import za.co.weldedor.nerolandcore.progression.ProgressionGates;

/**
 * Gathers {@link AuthorityFacts} for a {@code (bot, level, position, target)} out of the live
 * game.
 */
final class VanillaAuthorityFacts implements AuthorityFacts {

    private final CompanionEntity bot;
    private final ServerLevel level;
    private final @Nullable ServerPlayer owner;
    private final @Nullable BlockPos pos;
    private final @Nullable Entity target;

    VanillaAuthorityFacts(CompanionEntity bot, ServerLevel level, @Nullable BlockPos pos, @Nullable Entity target) {
        this.bot = bot;
        this.level = level;
        // The owner is resolved once here, so every fact from this instance judges the same owner
        // snapshot; build a fresh instance for each check.
        this.owner = bot.resolveOwner();
        this.pos = pos;
        this.target = target;
    }

    @Override
    public boolean ownerOnline() {
        // A fake player carrying the owner's UUID is not real presence.
        return owner != null && !owner.isRemoved() && !Services.ENTITIES.isFakePlayer(owner);
    }

    @Override
    public boolean ownerSameDimension() {
        // Levels are compared by reference, so an absent owner or one in another dimension reads
        // false.
        return owner != null && owner.level() == level;
    }

    @Override
    public OwnerMode ownerMode() {
        if (owner == null) return OwnerMode.SPECTATOR; // treat a missing owner as maximally restricted
        if (owner.isSpectator()) return OwnerMode.SPECTATOR;
        if (owner.isCreative()) return OwnerMode.CREATIVE;
        // A non-creative, non-spectator owner who may not build is treated as adventure mode.
        return owner.mayBuild() ? OwnerMode.SURVIVAL : OwnerMode.ADVENTURE;
    }

    @Override
    public boolean ownerMayBuild() {
        return owner != null && owner.mayBuild();
    }

    @Override
    public boolean spawnProtected() {
        // Judged as the owner, so any exemption the owner has applies here too.
        return owner != null && pos != null && level.getServer().isUnderSpawnProtection(level, pos, owner);
    }

    @Override
    public boolean withinWorldBorder() {
        // With no position there is nothing to test against the border, so this reads true, unlike
        // the position checks around it that read false.
        return pos == null || level.getWorldBorder().isWithinBounds(pos);
    }

    @Override
    public boolean ownerMayInteract() {
        return owner != null && pos != null && level.mayInteract(owner, pos);
    }

    @Override
    public float destroySpeed() {
        // A missing position returns the same -1 as an unbreakable block.
        if (pos == null) return -1f;
        return level.getBlockState(pos).getDestroySpeed(level, pos); // -1 for unbreakable blocks
    }

    @Override
    public boolean unmineable() {
        // A missing position counts as unmineable.
        if (pos == null) return true;
        BlockState state = level.getBlockState(pos);
        return state.is(ModTags.UNMINEABLE);
    }

    @Override
    public boolean hasBlockEntity() {
        return pos != null && level.getBlockEntity(pos) != null;
    }

    @Override
    public boolean containerLocked() {
        if (pos == null || owner == null) return true; // fail closed
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof BaseContainerBlockEntity container) {
            return !container.canOpen(owner); // lock
        }
        // No block entity, or one that is not a container, never counts as locked.
        return false;
    }

    @Override
    public boolean gateOpen() {
        Identifier gate = bot.gateForCurrentMode();
        // A mode with no gate is open even without an owner; a gated mode stays shut while the
        // owner is absent.
        return gate == null || (owner != null && ProgressionGates.isOpen(owner, gate));
    }

    @Override
    public TargetKind targetKind() {
        Entity t = target;
        // Order matters: owner and ally checks run first, so an allied player or companion never
        // falls through to PLAYER or AGGRESSOR_COMPANION.
        if (t == null || owner == null) return TargetKind.NONE;
        // The UUID test also catches a different entity instance that carries the owner's UUID.
        if (t == owner || t.getUUID().equals(owner.getUUID())) return TargetKind.OWNER;
        // Allied on either side counts as an ally.
        if (t.isAlliedTo(owner) || owner.isAlliedTo(t)) return TargetKind.ALLY;

        if (t instanceof CompanionEntity other) {
            // Another companion is only a threat if it is actively coming for this bot or its owner.
            return isAggressorCompanion(other) ? TargetKind.AGGRESSOR_COMPANION : TargetKind.OWNED_BY_SOMEONE;
        }
        if (isOwnedAnimal(t)) return TargetKind.OWNED_BY_SOMEONE; // tamed or owned animal
        // Villagers, golems, and any mob in the protected-mobs tag.
        var type = t.getType();
        if (type == EntityTypes.VILLAGER || type == EntityTypes.WANDERING_TRADER
                || type == EntityTypes.IRON_GOLEM || type == EntityTypes.SNOW_GOLEM
                || type.builtInRegistryHolder().is(ModTags.PROTECTED_MOBS)) {
            return TargetKind.PROTECTED_MOB;
        }
        if (t instanceof Player) return TargetKind.PLAYER; // a hostile stranger
        return TargetKind.OTHER;
    }

    /** Tamed animals and any {@link OwnableEntity} with an owner are someone's. */
    private static boolean isOwnedAnimal(Entity target) {
        if (target instanceof TamableAnimal tamable && tamable.isTame()) return true;
        if (target instanceof OwnableEntity ownable) {
            return ownable.getOwnerReference() != null;
        }
        return false;
    }

    /** Another owner's companion that last hurt us or our owner, or is targeting either of us. */
    private boolean isAggressorCompanion(CompanionEntity other) {
        ServerPlayer us = owner;
        if (us == null) return false;
        java.util.UUID otherOwner = other.ownerId();
        // A companion with no owner, or with our owner, is never an aggressor.
        if (otherOwner == null || otherOwner.equals(us.getUUID())) return false; // ours
        LivingEntity theirTarget = other.getTarget();
        // All four are identity checks on the same entity instances, not UUID matches.
        boolean fightingUs = other == us.getLastHurtByMob()
                || other == bot.getLastHurtByMob()
                || theirTarget == us
                || theirTarget == bot;
        return fightingUs;
    }

    /** Whoever the attack would hurt: the player themselves, or a {@code CompanionEntity}'s owner. */
    private @Nullable Player judgedPlayer() {
        if (target instanceof Player p) return p;
        // A companion target is judged by its owner; an ownerless one yields null, which reads as
        // invulnerable and unharmable below.
        if (target instanceof CompanionEntity cn) return cn.resolveOwner();
        return null;
    }

    @Override
    public boolean targetPlayerInvulnerable() {
        Player p = judgedPlayer();
        return p == null || p.isCreative() || p.isSpectator(); // no player to judge counts as invulnerable
    }

    @Override
    public boolean ownerCanHarmTarget() {
        Player p = judgedPlayer();
        // Excludes the owner judging themselves.
        return owner != null && p != null && p != owner && owner.canHarmPlayer(p);
    }
}
