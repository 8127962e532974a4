package za.co.weldedor.nerocompanion.entity.type;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.entity.Locomotion;

/**
 * One resolved companion type — hardcoded defaults overlaid with the data pack.
 *
 * <p>Every field has a built-in default, so a type whose JSON overrides nothing behaves
 * exactly like {@link #defaults}.</p>
 *
 * @param entity        the registered companion entity this type stands on
 * @param locomotion    derived from the entity
 * @param small         defaults to true for flying companions
 * @param maxHealth          max health, {@code [1, 1024]}
 * @param armor              armor, {@code [0, 30]}
 * @param speed              movement speed, {@code [0, 2]}
 * @param flyingSpeed        flying speed, {@code [0, 4]}
 * @param attackDamage       attack damage, {@code [0, 64]}
 * @param energy             capacity + drain rates
 * @param modes              offered modes — always contains SLEEP
 * @param defaultMode        member of {@code modes}
 * @param chipSlots          max equipped chips, {@code [0, 6]}
 * @param chipCategories     which chip categories this type honours
 * @param defaultSkin        the appearance a fresh companion starts with
 * @param goalWeights tuning for the common goals
 * @param workGoals          work goals this type appends
 * @param requiresGate       per-mode access gate id
 * @param cargoSlots         cargo slots, never negative
 * @param pickupRadius       pickup radius, clamped to {@code [1, 16]}
 */
public record CompanionType(
        ResourceLocation id,
        ResourceLocation entity,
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
        Optional<ResourceLocation> defaultSkin,
        GoalWeights goalWeights,
        List<ResourceLocation> workGoals,
        Map<CompanionMode, ResourceLocation> requiresGate,
        int cargoSlots,
        int pickupRadius) {

    /** Makes every collection immutable, always offers SLEEP and clamps the slot and radius values. */
    public CompanionType {
        // EnumSet first so SLEEP can be added even when the caller passes an immutable set. The
        // Set.copyOf result has no defined iteration order, so code needing declaration order
        // walks CompanionMode.values().
        EnumSet<CompanionMode> copy = EnumSet.noneOf(CompanionMode.class);
        copy.addAll(modes);
        copy.add(CompanionMode.SLEEP);
        modes = Set.copyOf(copy);
        // Set.copyOf, List.copyOf and Map.copyOf throw NullPointerException on a null collection
        // or a null element.
        chipCategories = Set.copyOf(chipCategories);
        workGoals = List.copyOf(workGoals);
        requiresGate = Map.copyOf(requiresGate);
        cargoSlots = Math.max(0, cargoSlots);
        // Example: 0 becomes 1 and 40 becomes 16. The parser already rejects such values, so this
        // only matters for direct construction.
        pickupRadius = Math.max(1, Math.min(16, pickupRadius));
    }

    /**
     * Energy economy: a capacity plus separate idle and active drain rates per second.
     *
     * <p>Example: {@code "energy": { "capacity": 48000, "drain_idle_per_second": 4,
     * "drain_active_per_second": 20}}.</p>
     */
    public record Energy(long capacity, long drainIdlePerSecond, long drainActivePerSecond) {}

    /**
     * Behavior tuning for the common goals.
     *
     * @param teleportDistance strictly greater than followDistance when read from JSON
     */
    public record GoalWeights(double followDistance, double teleportDistance, double wanderChance) {}

    /** Whether the type offers {@code mode}. Every type offers SLEEP at minimum. */
    public boolean supports(CompanionMode mode) {
        return modes.contains(mode);
    }

    /**
     * Hardcoded defaults for a registered companion entity — the floor every type starts
     * from, and the entire companion kit when no JSON overrides anything.
     */
    public static CompanionType defaults(ResourceLocation id, ResourceLocation entity, Locomotion locomotion) {
        // Flying gets 10 health, speed 0.3, flying speed 0.5 and small=true. Ground gets 20, 0.25,
        // 0.0 and false.
        boolean flying = locomotion == Locomotion.FLYING;
        // Energy example: 24000 at 10/s idle lasts 2400 s (40 min), and at 40/s active it lasts
        // 600 s (10 min).
        return new CompanionType(
                id, entity, locomotion,
                /* small */ flying,
                /* maxHealth */ flying ? 10.0 : 20.0,
                /* armor */ 0.0,
                /* speed */ flying ? 0.3 : 0.25,
                /* flyingSpeed */ flying ? 0.5 : 0.0,
                /* attackDamage */ 0.0,
                new Energy(24_000L, 10L, 40L),
                EnumSet.of(CompanionMode.FOLLOW, CompanionMode.STAY, CompanionMode.SLEEP),
                CompanionMode.FOLLOW,
                /* chipSlots */ 2,
                EnumSet.allOf(ChipCategory.class),
                Optional.empty(),
                new GoalWeights(3.0, 16.0, 0.05),
                List.of(),
                Map.of(),
                0,
                CompanionTypeParser.DEFAULT_PICKUP_RADIUS);
    }
}
