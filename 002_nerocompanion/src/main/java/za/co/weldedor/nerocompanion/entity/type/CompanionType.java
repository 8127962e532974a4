package za.co.weldedor.nerocompanion.entity.type;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;

import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.entity.Locomotion;

/**
 * One data-driven companion type: everything the runtime needs to know to spawn,
 * tune and permit a companion, without any Java change.
 *
 * <p>Types are {@code data/<namespace>/companion_types/<path>.json} and the parser
 * never throws on bad input - a field that is missing or invalid falls back to
 * {@link #defaults} and is reported, and a type that cannot be made coherent is
 * skipped with the rest of the pack intact.</p>
 *
 * @param id               the type's own resource id ({@code namespace:path})
 * @param entity           the entity type backing this companion
 * @param locomotion       decided by the entity it backs, never by the JSON
 * @param small            whether this type is a small body
 * @param maxHealth        the entity's health cap
 * @param armor            flat defence points
 * @param speed            ground movement speed
 * @param flyingSpeed      flying movement speed
 * @param attackDamage     melee damage
 * @param energy           the companion's fixed energy parameters
 * @param modes            the only modes this type can be set to (SLEEP is always in it)
 * @param defaultMode      the mode a fresh companion spawns in
 * @param chipSlots        remote-control chip slot count
 * @param chipCategories   the chip categories this type accepts
 * @param defaultSkin      the skin a fresh companion is dressed in, if any
 * @param goalWeights      the follow and wander tuning
 * @param workGoals        the work goals the type attaches; empty means none
 * @param requiresGate     mode to gate id
 * @param cargoSlots       extra storage slots a crafted companion gets (0 = none).
 *                         Defaults 0, so a config that predates the field loads as a
 *                         type with no cargo.
 * @param pickupRadius     horizontal blocks a companion passively scavenges dropped items
 *                         within. Defaults to {@link CompanionTypeParser#DEFAULT_PICKUP_RADIUS}.
 */
public record CompanionType(
        Identifier id,
        Identifier entity,
        Locomotion locomotion,
        boolean small,
        double maxHealth,
        double armor,
        double speed,
        double flyingSpeed,
        double attackDamage,
        Energy energy,
        Set<CompanionMode> modes,
        CompanionMode defaultMode,
        int chipSlots,
        Set<ChipCategory> chipCategories,
        Optional<Identifier> defaultSkin,
        GoalWeights goalWeights,
        List<Identifier> workGoals,
        Map<CompanionMode, Identifier> requiresGate,
        int cargoSlots,
        int pickupRadius) {

    /**
     * Plain holder with no checks of its own; the parser keeps capacity at least 1 and both drains
     * at 0 or above.
     */
    public record Energy(long capacity, long drainIdlePerSecond, long drainActivePerSecond) {}

    public record GoalWeights(double followDistance, double teleportDistance, double wanderChance) {}

    /**
     * Every instance passes through here, parsed or built directly, so the rules below hold for
     * all of them.
     */
    public CompanionType {
        EnumSet<CompanionMode> copy = EnumSet.noneOf(CompanionMode.class);
        copy.addAll(modes);
        copy.add(CompanionMode.SLEEP); // never uncontrollable, whatever the type says
        // Set.copyOf leaves an unmodifiable set, so no caller can add or remove modes later.
        modes = Set.copyOf(copy);
        chipCategories = Set.copyOf(chipCategories);
        workGoals = List.copyOf(workGoals);
        requiresGate = Map.copyOf(requiresGate);
        // Only the floor is enforced here; the 54-slot ceiling is applied by the parser alone.
        cargoSlots = Math.max(0, cargoSlots);
        // Clamped to 1..16 instead of rejected, so a radius of 0 becomes 1 and 20 becomes 16.
        pickupRadius = Math.max(1, Math.min(CompanionTypeParser.MAX_PICKUP_RADIUS, pickupRadius));
    }

    /**
     * True for SLEEP on every type, since the constructor always adds it.
     */
    public boolean supports(CompanionMode mode) {
        return modes.contains(mode);
    }

    /**
     * The defaults a type falls back to field by field, so one bad field costs one
     * warning and leaves the type loadable.
     */
    public static CompanionType defaults(Identifier id, Identifier entity, Locomotion locomotion) {
        // A flying body defaults to small, 10 health, 0.30 ground speed and 0.5 flying speed; a
        // ground body gets 20 health, 0.25 and no flying speed.
        boolean flying = locomotion == Locomotion.FLYING;
        return new CompanionType(
                id, entity, locomotion, flying,
                flying ? 10.0 : 20.0, 0.0,
                flying ? 0.30 : 0.25, flying ? 0.5 : 0.0, 0.0,
                new Energy(24_000, 10, 40),
                EnumSet.of(CompanionMode.FOLLOW, CompanionMode.STAY, CompanionMode.SLEEP),
                CompanionMode.FOLLOW,
                2,
                EnumSet.allOf(ChipCategory.class),
                Optional.empty(),
                new GoalWeights(3.0, 16.0, 0.05),
                List.of(),
                Map.of(),
                0,
                CompanionTypeParser.DEFAULT_PICKUP_RADIUS);
    }
}
