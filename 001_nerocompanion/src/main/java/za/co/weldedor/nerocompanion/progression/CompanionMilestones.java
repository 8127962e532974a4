package za.co.weldedor.nerocompanion.progression;

import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.nerolandcore.progression.ProgressionGates;

/** Stable gate ids for the companion quest line. */
public final class CompanionMilestones {

    /**
     * Holds constants and static helpers only; never instantiated.
     */
    private CompanionMilestones() {}

    /**
     * Every gate lives in the "nerocompanion" namespace. A gate is identified by its path, so
     * renaming a path creates a new id that a gate opened under the old path will not match.
     */
    private static ResourceLocation gate(String path) {
        // For example, "first_deploy" becomes nerocompanion:first_deploy.
        return ResourceLocation.fromNamespaceAndPath("nerocompanion", path);
    }

    /** First companion ever deployed. */
    public static final ResourceLocation FIRST_DEPLOY = gate("first_deploy");
    /** First personality chip installed. */
    public static final ResourceLocation FIRST_CHIP = gate("first_chip");
    /** First companion becomes a pet (hatched or adopted). */
    public static final ResourceLocation PET_ADOPTED = gate("pet_adopted");
    /** Whole squad deployed (live companions = cap). */
    public static final ResourceLocation FULL_SQUAD = gate("full_squad");

    /** First full charge. */
    public static final ResourceLocation FIRST_CHARGE = gate("first_charge");
    /** First work action of each kind. */
    public static final ResourceLocation FIRST_MINE = gate("first_mine");
    public static final ResourceLocation FIRST_CARRY = gate("first_carry");
    public static final ResourceLocation FIRST_REPAIR = gate("first_repair");
    public static final ResourceLocation FIRST_GUARD = gate("first_guard");

    /** First hatch — also a pet adoption. */
    public static final ResourceLocation FIRST_HATCH = gate("first_hatch");

    /** Bond level 3 reached. */
    public static final ResourceLocation BOND_THREE = gate("bond_three");
    /** Max bond reached. */
    public static final ResourceLocation BOND_MAX = gate("bond_max");

    /** First lost companion recovered. */
    public static final ResourceLocation FIRST_RECOVERY = gate("first_recovery");

    /** Every milestone, in order. */
    public static final List<ResourceLocation> ALL = List.of(
            FIRST_DEPLOY, FIRST_CHIP, PET_ADOPTED, FULL_SQUAD,
            FIRST_CHARGE, FIRST_MINE, FIRST_CARRY, FIRST_REPAIR, FIRST_GUARD,
            FIRST_HATCH, BOND_THREE, BOND_MAX, FIRST_RECOVERY);

    // --- record* open the matching gate, for an online player or by owner id ---

    public static void recordFirstDeploy(ServerPlayer owner)  { ProgressionGates.open(owner, FIRST_DEPLOY); }
    /**
     * This overload opens by owner id, so it needs no ServerPlayer object.
     */
    public static void recordFirstDeploy(MinecraftServer server, UUID owner)  { ProgressionGates.open(server, owner, FIRST_DEPLOY); }

    /**
     * Only these four milestones have record helpers; the rest are opened through
     * CompanionProgress.
     */
    public static void recordFirstChip(ServerPlayer owner)    { ProgressionGates.open(owner, FIRST_CHIP); }
    public static void recordFirstChip(MinecraftServer server, UUID owner)    { ProgressionGates.open(server, owner, FIRST_CHIP); }

    public static void recordPetAdopted(ServerPlayer owner)   { ProgressionGates.open(owner, PET_ADOPTED); }
    public static void recordPetAdopted(MinecraftServer server, UUID owner)   { ProgressionGates.open(server, owner, PET_ADOPTED); }

    public static void recordFullSquad(ServerPlayer owner)    { ProgressionGates.open(owner, FULL_SQUAD); }
    public static void recordFullSquad(MinecraftServer server, UUID owner)    { ProgressionGates.open(server, owner, FULL_SQUAD); }
}
