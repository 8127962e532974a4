package za.co.weldedor.nerocompanion.progression;

import java.util.List;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.nerolandcore.progression.ProgressionGates;

/**
 * The companion milestones as weldedor-core {@link ProgressionGates} gates.
 */
public final class CompanionMilestones {

    private CompanionMilestones() {}

    /**
     * Every gate shares the nerocompanion namespace, and the path is its id. Renaming a path makes
     * it a different gate.
     */
    private static Identifier gate(String path) {
        return Identifier.fromNamespaceAndPath("nerocompanion", path);
    }

    /** Summoned the first companion. */
    public static final Identifier FIRST_DEPLOY = gate("first_deploy");
    /** Installed the first chip. */
    public static final Identifier FIRST_CHIP = gate("first_chip");
    /** Brought home the first companion pet. */
    public static final Identifier PET_ADOPTED = gate("pet_adopted");
    /** Held the deploy cap at once. */
    public static final Identifier FULL_SQUAD = gate("full_squad");

    /** Charged a companion for the first time. */
    public static final Identifier FIRST_CHARGE = gate("first_charge");
    /** Put a companion on mining duty. */
    public static final Identifier FIRST_MINE = gate("first_mine");
    /** Put a companion on carry duty. */
    public static final Identifier FIRST_CARRY = gate("first_carry");
    /** Put a companion on repair duty. */
    public static final Identifier FIRST_REPAIR = gate("first_repair");
    /** Put a companion on guard duty. */
    public static final Identifier FIRST_GUARD = gate("first_guard");
    /** Hatched the first egg. */
    public static final Identifier FIRST_HATCH = gate("first_hatch");
    /** A companion's bond reached three hearts. */
    public static final Identifier BOND_THREE = gate("bond_three");
    /** A companion's bond reached its top. */
    public static final Identifier BOND_MAX = gate("bond_max");
    /** Brought a companion back from recovery. */
    public static final Identifier FIRST_RECOVERY = gate("first_recovery");

    /** Every milestone, for anything enumerating them. */
    public static final List<Identifier> ALL = List.of(
            FIRST_DEPLOY, FIRST_CHIP, PET_ADOPTED, FULL_SQUAD, FIRST_CHARGE,
            FIRST_MINE, FIRST_CARRY, FIRST_REPAIR, FIRST_GUARD, FIRST_HATCH,
            BOND_THREE, BOND_MAX, FIRST_RECOVERY);

    /**
     * Opens the gate for a player already in hand. Failures from ProgressionGates reach the
     * caller, because nothing here catches them.
     */
    public static void recordFirstDeploy(ServerPlayer owner) {
        ProgressionGates.open(owner, FIRST_DEPLOY);
    }

    /** Same, for callers that hold the player by id. */
    public static void recordFirstDeploy(MinecraftServer server, UUID owner) {
        // This form has no null check or catch either, unlike the CompanionProgress surface.
        ProgressionGates.open(server, owner, FIRST_DEPLOY);
    }

    /**
     * Only four milestones have direct record helpers here. The rest open through
     * CompanionProgress.
     */
    public static void recordFirstChip(ServerPlayer owner) {
        ProgressionGates.open(owner, FIRST_CHIP);
    }

    /** Same, for callers that hold the player by id. */
    public static void recordFirstChip(MinecraftServer server, UUID owner) {
        ProgressionGates.open(server, owner, FIRST_CHIP);
    }

    public static void recordPetAdopted(ServerPlayer owner) {
        ProgressionGates.open(owner, PET_ADOPTED);
    }

    /** Same, for callers that hold the player by id. */
    public static void recordPetAdopted(MinecraftServer server, UUID owner) {
        ProgressionGates.open(server, owner, PET_ADOPTED);
    }

    /**
     * The caller decides that the cap was reached. CompanionProgress.onDeploy holds that rule.
     */
    public static void recordFullSquad(ServerPlayer owner) {
        ProgressionGates.open(owner, FULL_SQUAD);
    }

    /** Same, for callers that hold the player by id. */
    public static void recordFullSquad(MinecraftServer server, UUID owner) {
        ProgressionGates.open(server, owner, FULL_SQUAD);
    }
}
