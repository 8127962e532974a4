/*
 * Registers the seven companion entity types and the fetch ball, all in the MISC category, and
 * keeps three id-keyed tables for the companions: locomotion, entity type entry and display order.
 * Lookups go through locomotionOf and entityType, which return empty for any id outside the seven,
 * including the fetch ball. COMPANION_TYPES sets the order of the creative tab capsules and the
 * spawn eggs. Attributes are bound separately by registerEntitySupport through the platform seam.
 */
package za.co.weldedor.nerocompanion.registry;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.FlyingCompanion;
import za.co.weldedor.nerocompanion.entity.Locomotion;
import za.co.weldedor.nerocompanion.entity.types.CarryBotEntity;
import za.co.weldedor.nerocompanion.entity.types.CombatBotEntity;
import za.co.weldedor.nerocompanion.entity.types.MiningBotEntity;
import za.co.weldedor.nerocompanion.entity.types.PersonalDroneEntity;
import za.co.weldedor.nerocompanion.entity.types.RepairBotEntity;
import za.co.weldedor.nerocompanion.entity.types.ScoutDroneEntity;
import za.co.weldedor.nerocompanion.entity.types.ScraplingEntity;
import za.co.weldedor.nerocompanion.fetch.FetchBallEntity;
import za.co.weldedor.nerocompanion.platform.Services;
import za.co.weldedor.nerolandcore.entity.EntityRegistrationSupport;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider;

/**
 * The seven companion entity types and the fetch ball, with per-type locomotion and lookup by id.
 * Attributes are registered via {@link #registerEntitySupport}.
 */
public final class ModEntities {
    /**
     * Every entry below registers through this one provider, so all ids share the nerocompanion
     * namespace that id() also builds. The tables further down only match these entries while the
     * path strings agree.
     */
    public static final RegistrationProvider<EntityType<?>> ENTITY_TYPES =
            Services.REGISTRATION.provider(Registries.ENTITY_TYPE, "nerocompanion");

    /**
     * sized takes width then height in blocks, and eye height is measured up from the feet, so the
     * drone is a 0.5 cube with its eyes at 0.3. Every companion is tracked by clients up to 8
     * chunks away.
     */
    public static final RegistrationProvider.RegistryEntry<EntityType<PersonalDroneEntity>> PERSONAL_DRONE =
            ENTITY_TYPES.register("personal_drone", key -> EntityType.Builder
                    .of(PersonalDroneEntity::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f)
                    .eyeHeight(0.3f)
                    .clientTrackingRange(8)
                    .build(key));

    public static final RegistrationProvider.RegistryEntry<EntityType<ScoutDroneEntity>> SCOUT_DRONE =
            ENTITY_TYPES.register("scout_drone", key -> EntityType.Builder
                    .of(ScoutDroneEntity::new, MobCategory.MISC)
                    .sized(0.6f, 0.4f)
                    .eyeHeight(0.25f)
                    .clientTrackingRange(8)
                    .build(key));

    public static final RegistrationProvider.RegistryEntry<EntityType<MiningBotEntity>> MINING_BOT =
            ENTITY_TYPES.register("mining_bot", key -> EntityType.Builder
                    .of(MiningBotEntity::new, MobCategory.MISC)
                    .sized(0.9f, 0.9f)
                    .eyeHeight(0.6f)
                    .clientTrackingRange(8)
                    .build(key));

    public static final RegistrationProvider.RegistryEntry<EntityType<CarryBotEntity>> CARRY_BOT =
            ENTITY_TYPES.register("carry_bot", key -> EntityType.Builder
                    .of(CarryBotEntity::new, MobCategory.MISC)
                    .sized(0.9f, 1.2f)
                    .eyeHeight(0.95f)
                    .clientTrackingRange(8)
                    .build(key));

    public static final RegistrationProvider.RegistryEntry<EntityType<RepairBotEntity>> REPAIR_BOT =
            ENTITY_TYPES.register("repair_bot", key -> EntityType.Builder
                    .of(RepairBotEntity::new, MobCategory.MISC)
                    .sized(0.7f, 1.0f)
                    .eyeHeight(0.8f)
                    .clientTrackingRange(8)
                    .build(key));

    /**
     * The combat bot is the tallest companion at 1.4 blocks, with its eyes at 1.15.
     */
    public static final RegistrationProvider.RegistryEntry<EntityType<CombatBotEntity>> COMBAT_BOT =
            ENTITY_TYPES.register("combat_bot", key -> EntityType.Builder
                    .of(CombatBotEntity::new, MobCategory.MISC)
                    .sized(0.8f, 1.4f)
                    .eyeHeight(1.15f)
                    .clientTrackingRange(8)
                    .build(key));

    public static final RegistrationProvider.RegistryEntry<EntityType<ScraplingEntity>> SCRAPLING =
            ENTITY_TYPES.register("scrapling", key -> EntityType.Builder
                    .of(ScraplingEntity::new, MobCategory.MISC)
                    .sized(0.55f, 0.5f)
                    .eyeHeight(0.35f)
                    .clientTrackingRange(8)
                    .build(key));

    // The fetch ball.
    public static final RegistrationProvider.RegistryEntry<EntityType<FetchBallEntity>> FETCH_BALL =
            ENTITY_TYPES.register("fetch_ball", key -> EntityType.Builder
                    .of(FetchBallEntity::new, MobCategory.MISC)
                    .sized(0.25f, 0.25f)
                    .clientTrackingRange(4)
                    .updateInterval(10)
                    .build(key));

    /** Locomotion per companion id. */
    private static final Map<Identifier, Locomotion> LOCOMOTION = Map.of(
            id("personal_drone"), Locomotion.FLYING,
            id("scout_drone"), Locomotion.FLYING,
            id("mining_bot"), Locomotion.GROUND,
            id("carry_bot"), Locomotion.GROUND,
            id("repair_bot"), Locomotion.GROUND,
            id("combat_bot"), Locomotion.GROUND,
            id("scrapling"), Locomotion.GROUND);

    /**
     * BY_ID, LOCOMOTION and COMPANION_TYPES each list the same seven ids and have to be edited
     * together. A companion added only to COMPANION_TYPES gets a spawn egg but no entity type or
     * locomotion. Map.of throws at class load on a repeated id, and the fetch ball appears in none
     * of the three tables.
     */
    private static final Map<Identifier, RegistrationProvider.RegistryEntry<? extends EntityType<? extends CompanionEntity>>>
            BY_ID = Map.of(
            id("personal_drone"), PERSONAL_DRONE,
            id("scout_drone"), SCOUT_DRONE,
            id("mining_bot"), MINING_BOT,
            id("carry_bot"), CARRY_BOT,
            id("repair_bot"), REPAIR_BOT,
            id("combat_bot"), COMBAT_BOT,
            id("scrapling"), SCRAPLING);

    /** All companion type ids, in display order. */
    public static final List<Identifier> COMPANION_TYPES = List.of(
            id("personal_drone"), id("scout_drone"), id("mining_bot"), id("carry_bot"),
            id("repair_bot"), id("combat_bot"), id("scrapling"));

    private ModEntities() {
    }

    /**
     * Builds a namespaced id; for example, id("carry_bot") gives nerocompanion:carry_bot.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("nerocompanion", path);
    }

    /** Class-load trigger; no entries are created here. */
    public static void init() {
    }

    /** Register default attributes through the platform seam. */
    public static void registerEntitySupport() {
        // Each of the seven companion types gets its attribute factory here. The two drones share
        // FlyingCompanion's factory, and the fetch ball gets none. A new companion type needs its
        // own line here as well.
        EntityRegistrationSupport entities = EntityRegistrationSupport.get("nerocompanion");
        entities.registerAttributes(PERSONAL_DRONE, FlyingCompanion::createAttributes);
        entities.registerAttributes(SCOUT_DRONE, FlyingCompanion::createAttributes);
        entities.registerAttributes(MINING_BOT, MiningBotEntity::createAttributes);
        entities.registerAttributes(CARRY_BOT, CarryBotEntity::createAttributes);
        entities.registerAttributes(REPAIR_BOT, RepairBotEntity::createAttributes);
        entities.registerAttributes(COMBAT_BOT, CombatBotEntity::createAttributes);
        entities.registerAttributes(SCRAPLING, ScraplingEntity::createAttributes);
    }

    /** The locomotion class of a companion entity type by id, if it is one. */
    public static Optional<Locomotion> locomotionOf(Identifier entityId) {
        // LOCOMOTION holds no null values, so a null lookup means the id is not a companion. For
        // example, mining_bot gives GROUND, personal_drone gives FLYING and fetch_ball gives
        // empty.
        return Optional.ofNullable(LOCOMOTION.get(entityId));
    }

    /** The entity type for a companion id, if it is one. */
    public static Optional<EntityType<? extends CompanionEntity>> entityType(Identifier entityId) {
        // The entry is resolved with get() only for a known id, so an unknown id returns empty
        // without touching the registry. The scrapling id, for example, yields the type behind
        // SCRAPLING.
        RegistrationProvider.RegistryEntry<? extends EntityType<? extends CompanionEntity>> e = BY_ID.get(entityId);
        return e == null ? Optional.empty() : Optional.of(e.get());
    }
}
