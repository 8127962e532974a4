package za.co.weldedor.nerocompanion.ai.drone;

import java.util.EnumSet;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.goal.Goal;

import za.co.weldedor.nerocompanion.ai.work.WorkGoalFactory;
import za.co.weldedor.nerocompanion.ai.work.WorkGoals;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.job.JobCodecs;

/**
 * Registers the scout drone's work goals under {@code nerocompanion:*} ids, the way
 * {@link za.co.weldedor.nerocompanion.ai.combat.CombatWork} does for guards, each gated to its own
 * modes, and the lamp's job codec.
 */
public final class DroneWork {

    public static final ResourceLocation CARRY_LITE = id("drone_carry_lite");
    public static final ResourceLocation LAMP = id("drone_lamp");
    public static final ResourceLocation SCOUT_AHEAD = id("scout_ahead");

    /** Danger-alert work goal; active in follow, stay and scout modes. */
    public static final ResourceLocation SCOUT_DANGER_ALERT = id("scout_danger_alert");

    /** Translation key of the danger-alert chatter line. */
    public static final String CHATTER_DANGER = "chatter.nerocompanion.scout.danger";

    private DroneWork() {}

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("nerocompanion", path);
    }

    /**
     * Unlike CombatWork, nothing checks whether these ids are already registered.
     */
    public static void register() {
        WorkGoals.register(CARRY_LITE, WorkGoalFactory.of(
                EnumSet.of(CompanionMode.FOLLOW, CompanionMode.CARRY),
                (companion, type) -> new CarryLiteGoal(companion)));
        // The lamp goal is active in every mode except SLEEP.
        WorkGoals.register(LAMP, WorkGoalFactory.of(
                EnumSet.complementOf(EnumSet.of(CompanionMode.SLEEP)),
                (companion, type) -> lampGoal(companion)));
        // Scout-ahead is gated to SCOUT only.
        WorkGoals.register(SCOUT_AHEAD, WorkGoalFactory.of(
                EnumSet.of(CompanionMode.SCOUT), (companion, type) -> new ScoutAheadGoal(companion)));
        WorkGoals.register(SCOUT_DANGER_ALERT, WorkGoalFactory.of(
                EnumSet.of(CompanionMode.FOLLOW, CompanionMode.STAY, CompanionMode.SCOUT),
                (companion, type) -> new DangerAlertGoal(companion)));

        // Lamp spots survive save/load through the job codec.
        JobCodecs.register(LampJob.TYPE, LampJob.CODEC);
    }

    /**
     * The lamp slot's goal: the real {@link LampGoal} on a {@link LampCarrier}, otherwise a goal that
     * never runs.
     */
    static Goal lampGoal(CompanionEntity companion) {
        // LampGoal needs the carrier's DroneLamp, so only a LampCarrier gets the real goal.
        if (companion instanceof LampCarrier carrier) {
            return new LampGoal(companion, carrier.lamp());
        }
        // Any other companion gets an inert goal whose canUse is always false, so the slot still
        // installs but never runs.
        return new Goal() {
            @Override
            public boolean canUse() {
                return false;
            }
        };
    }
}
