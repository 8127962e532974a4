/*
 * Wires the companion behaviours into their shared services in one pass. Each work module
 * registers its goals, the guard protocol chip is granted the two combat guard goals, personality
 * hooks are installed, and bond points are routed to CompanionEntity.setBondPoints.
 */
package za.co.weldedor.nerocompanion.registry;

import java.util.List;

import za.co.weldedor.nerocompanion.ai.carry.CarryWork;
import za.co.weldedor.nerocompanion.ai.combat.CombatWork;
import za.co.weldedor.nerocompanion.ai.drone.DroneWork;
import za.co.weldedor.nerocompanion.ai.mining.MiningWork;
import za.co.weldedor.nerocompanion.ai.pet.PetWork;
import za.co.weldedor.nerocompanion.ai.repair.RepairWork;
import za.co.weldedor.nerocompanion.ai.work.WorkGoals;
import za.co.weldedor.nerocompanion.bond.BondService;
import za.co.weldedor.nerocompanion.chip.ChipKinds;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.personality.PersonalityHooksImpl;

/**
 * Registers the companion content once: work goals, the guard chip's goal grant, personality hooks
 * and the bond writer.
 */
public final class ModCompanionContent {
    private static boolean done;

    private ModCompanionContent() {}

    public static synchronized void init() {
        // The flag is set under the class lock before any registration runs, so every later call
        // returns at once, including after a first call that threw partway.
        if (done) {
            return;
        }
        done = true;
        DroneWork.register();
        MiningWork.register();
        CarryWork.register();
        RepairWork.register();
        CombatWork.register();
        PetWork.register();
        WorkGoals.grantByChip(
                ChipKinds.GUARD_PROTOCOL.id(), List.of(CombatWork.GUARD_TARGET, CombatWork.GUARD_MELEE));
        PersonalityHooksImpl.register();
        BondService.useWriter(CompanionEntity::setBondPoints);
    }
}
