package za.co.weldedor.nerocompanion.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.context.UseOnContext;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.authority.Decision;
import za.co.weldedor.nerocompanion.config.NeroCompanionConfig;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.entity.CompanionRecord;
import za.co.weldedor.nerocompanion.entity.GalleryDisplays;
import za.co.weldedor.nerocompanion.entity.GalleryPose;
import za.co.weldedor.nerocompanion.entity.type.CompanionType;
import za.co.weldedor.nerocompanion.entity.type.CompanionTypes;
import za.co.weldedor.nerocompanion.platform.Services;
import za.co.weldedor.nerocompanion.progression.CompanionProgress;
import za.co.weldedor.nerocompanion.recovery.Recovery;
import za.co.weldedor.nerocompanion.registry.ModEntities;
import za.co.weldedor.nerocompanion.registry.ModSounds;
import za.co.weldedor.nerocompanion.scheduler.CapPolicy;
import za.co.weldedor.nerocompanion.scheduler.CompanionIndex;
import za.co.weldedor.nerocompanion.scheduler.RegionKey;

/**
 * The shared route by which a companion is placed into the world, checking staleness, type and
 * caps before the entity is created.
 */
public final class CompanionDeployer {
    private CompanionDeployer() {
    }

    /**
     * Where a deployed companion goes for a click: the clicked block when it has no collision
     * shape, else the cell adjacent to the clicked face.
     */
    public static BlockPos spawnPos(UseOnContext context) {
        BlockPos clicked = context.getClickedPos();
        Direction face = context.getClickedFace();
        // A block with no collision shape, such as grass, is replaced in place; a solid block
        // places the companion in the neighbouring cell on the clicked face, e.g. clicking the top
        // of stone at y=64 gives y=65.
        return context.getLevel().getBlockState(clicked)
                .getCollisionShape(context.getLevel(), clicked).isEmpty()
                ? clicked : clicked.relative(face);
    }

    /**
     * A brand-new record owned by {@code owner}, seeded from the level's random, the energy
     * buffer sized from the type and the mode taken from the type's default (FOLLOW and 24000
     * when the type is unknown).
     */
    public static CompanionRecord freshRecord(ServerLevel level, Identifier typeId, ServerPlayer owner) {
        CompanionType type = CompanionTypes.get(level.getServer(), typeId).orElse(null);
        // An unknown type still yields a record, with the FOLLOW and 24000 fallbacks, so that
        // deploying it can report the problem instead of failing here.
        long capacity = type != null ? type.energy().capacity() : 24000L;
        return CompanionRecord.fresh(typeId, owner.getUUID(),
                type != null ? type.defaultMode() : CompanionMode.FOLLOW,
                capacity, level.getRandom().nextLong());
    }

    /**
     * A gallery display companion: spawned facing a fixed heading, marked as a display with the
     * given pose, and registered in {@link GalleryDisplays} only once the world has accepted it.
     * It does not touch the caps or the index.
     *
     * @return the display, or {@code null} when the type is unknown or the spawn failed.
     */
    @Nullable
    public static CompanionEntity deployDisplay(
            ServerLevel level, ServerPlayer owner, BlockPos at, CompanionRecord record, GalleryPose pose) {
        CompanionType type = CompanionTypes.get(level.getServer(), record.type()).orElse(null);
        // With no type definition, the record's own type id is tried as the entity id.
        Identifier handler = type != null ? type.entity() : record.type();
        EntityType<? extends CompanionEntity> entityType =
                ModEntities.entityType(handler).orElse(null);
        if (entityType == null) {
            return null;
        }
        @Nullable CompanionEntity e =
                entityType.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        if (e == null) {
            return null;
        }
        // Same fixed heading for the head and the body.
        e.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 180.0F, 0.0F);
        e.setYHeadRot(180.0F);
        e.setYBodyRot(180.0F);
        e.deploy(record, owner);
        e.markGalleryDisplay(pose);
        // The caps, the index and the recovery store are never touched on this route. Only the
        // gallery membership depends on the world accepting the entity.
        if (!level.addFreshEntity(e)) {
            // World refused it: do not enter the store.
            return null;
        }
        // Committed to the world: now the membership.
        GalleryDisplays.put(e.getUUID(), pose);
        return e;
    }

    /**
     * What {@link #tryDeploy} came back with: the companion, or — when there is none — the lang
     * key of the refusal and its argument, left untranslated for the caller.
     */
    public record Result(@Nullable CompanionEntity companion, String reasonKey, String arg) {
        /**
         * On success, reasonKey and arg are both empty strings.
         */
        public boolean ok() {
            return companion != null;
        }

        @Nullable
        public CompanionEntity companion() {
            return companion;
        }
    }

    /**
     * A companion entity built around an existing record, at {@code pos}, owned by {@code owner}.
     * Returns {@code null} when a rule refuses or the spawn fails.
     */
    @Nullable
    public static CompanionEntity deploy(
            ServerLevel level, ServerPlayer owner, BlockPos pos, CompanionRecord record, boolean bypassCaps) {
        return tryDeploy(level, owner, pos, record, bypassCaps).companion();
    }

    /**
     * {@link #deploy} with the reason: the result hands back the refusal key rather than a
     * translated line.
     */
    public static Result tryDeploy(
            ServerLevel level, ServerPlayer owner, BlockPos pos, CompanionRecord record, boolean bypassCaps) {
        return tryDeploy(level, owner, pos, record, bypassCaps, Recovery.Source.FRESH);
    }

    /**
     * The checks run in this order: fake player, stale record, entity type, caps, create, add to
     * world. Each refusal returns before any bookkeeping is written, so a refused deploy leaves
     * the index, recovery and progress unchanged.
     */
    public static Result tryDeploy(
            ServerLevel level, ServerPlayer owner, BlockPos pos, CompanionRecord record, boolean bypassCaps,
            Recovery.Source source) {
        // Fake players may not own a deployed companion.
        if (Services.ENTITIES.isFakePlayer(owner)) {
            // This is the only refusal that sends the player no message.
            return new Result(null, "gui.nerocompanion.reason.not_owner", "");
        }
        // A stale record is refused before any other check.
        String stale = Recovery.check(level.getServer(), source, record.companionId());
        if (stale != null) {
            // Keys under "authority." are wrapped in the deploy_refused line. Any other stale key
            // is shown on its own. The result always carries the raw key.
            owner.sendSystemMessage(
                    stale.startsWith("authority.")
                            ? Component.translatable(
                                    "message.nerocompanion.deploy_refused",
                                    Component.translatable(stale))
                            : Component.translatable(stale),
                    true);
            return new Result(null, stale, "");
        }
        CompanionType type = CompanionTypes.get(level.getServer(), record.type()).orElse(null);
        Identifier handler = type != null ? type.entity() : record.type();
        EntityType<? extends CompanionEntity> entityType =
                ModEntities.entityType(handler).orElse(null);
        if (entityType == null) {
            // A record whose type has no registered entity: name the type.
            owner.sendSystemMessage(
                    Component.translatable("message.nerocompanion.unknown_type", record.type().toString()), true);
            return new Result(null, "message.nerocompanion.unknown_type", record.type().toString());
        }

        if (!bypassCaps) {
            // Only x and z select the region, so height never changes which cap applies.
            RegionKey region = RegionKey.ofBlock(level.dimension().identifier().toString(), pos.getX(), pos.getZ());
            Decision caps = CapPolicy.canDeploy(
                    Recovery.caps(level.getServer()), owner.getUUID(), record.companionId(), region, NeroCompanionConfig.limits());
            if (caps.denied()) {
                owner.sendSystemMessage(
                        Component.translatable("message.nerocompanion.deploy_refused", Component.translatable(caps.reasonKey())),
                        true);
                Result refused =
                        switch (caps.reasonKey()) {
                            case "authority.nerocompanion.player_cap" -> new Result(
                                    null,
                                    "gui.nerocompanion.reason.cap",
                                    String.valueOf(NeroCompanionConfig.limits().maxCompanionsPerPlayer()));
                            case "authority.nerocompanion.region_cap" -> new Result(
                                    null, "gui.nerocompanion.reason.region_full", "");
                            default -> new Result(null, caps.reasonKey(), "");
                        };
                return refused;
            }
        }

        @Nullable CompanionEntity e =
                entityType.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        if (e == null) {
            // If the entity cannot be created or added, the result is not_live and no message is
            // sent.
            return new Result(null, "gui.nerocompanion.reason.not_live", "");
        }
        // The companion is centred in the block and faces the owner's current yaw.
        e.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, owner.getYRot(), 0.0F);
        e.deploy(record, owner);

        if (!level.addFreshEntity(e)) {
            return new Result(null, "gui.nerocompanion.reason.not_live", "");
        }
        // The index, recovery and progress updates happen only after the world has accepted the
        // entity.
        CompanionIndex.forServer(level.getServer()).touch(record.companionId(), owner.getUUID(), e.getUUID(), e.region());
        // Only now declare it live: the entity was actually added to the world.
        Recovery.deployed(e);
        // Progress counts the owner's live companions against the per-player cap, whether or not caps were bypassed.
        CompanionProgress.deployed(
                level.getServer(), owner.getUUID(),
                Recovery.caps(level.getServer()).liveFor(owner.getUUID(), null),
                NeroCompanionConfig.limits().maxCompanionsPerPlayer());
        level.playSound(null, e.getX(), e.getY(), e.getZ(), ModSounds.DEPLOY.get(), SoundSource.NEUTRAL, 0.7F, ModSounds.pitch(level.getRandom()));
        return new Result(e, "", "");
    }
}
