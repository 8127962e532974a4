package za.co.weldedor.nerocompanion.ai.drone;

import java.util.EnumSet;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.goal.Goal;

import za.co.weldedor.nerocompanion.ai.work.WorkGoalFactory;
import za.co.weldedor.nerocompanion.ai.work.WorkGoals;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.job.JobCodecs;

/** Mode-scoped drone work goals, registered by {@link #register}. */
public final class DroneWork {
    public static final Identifier CARRY_LITE = id("drone_carry_lite");
    public static final Identifier LAMP = id("drone_lamp");
    public static final Identifier SCOUT_AHEAD = id("scout_ahead");
    public static final Identifier SCOUT_DANGER_ALERT = id("scout_danger_alert");

    /** Chatter line for a hostile nearing the owner. */
    public static final String CHATTER_DANGER = "chatter.nerocompanion.scout.danger";

    private DroneWork() {}

    /**
     * All ids share the "nerocompanion" namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("nerocompanion", path);
    }

    public static void register() {
        // Carry-lite picks up nearby items in Follow and Carry.
        WorkGoals.register(CARRY_LITE, WorkGoalFactory.of(EnumSet.of(CompanionMode.FOLLOW, CompanionMode.CARRY),
            (companion, type) -> new CarryLiteGoal(companion)));
        // The lamp chip lights in every mode but sleep.
        WorkGoals.register(LAMP, WorkGoalFactory.of(EnumSet.complementOf(EnumSet.of(CompanionMode.SLEEP)),
            (companion, type) -> lampGoal(companion)));
        // Scouting ahead runs in Scout mode only.
        WorkGoals.register(SCOUT_AHEAD, WorkGoalFactory.of(EnumSet.of(CompanionMode.SCOUT),
            (companion, type) -> new ScoutAheadGoal(companion)));
        // Heads-up chatter for a hostile nearing the owner — a sensor, run in Follow, Stay and Scout.
        WorkGoals.register(SCOUT_DANGER_ALERT,
            WorkGoalFactory.of(EnumSet.of(CompanionMode.FOLLOW, CompanionMode.STAY, CompanionMode.SCOUT),
                (companion, type) -> new DangerAlertGoal(companion)));
        // Registered so a saved LampJob can be decoded by its TYPE.
        JobCodecs.register(LampJob.TYPE, LampJob.CODEC);
    }

    /** A lamp goal for companions that carry a lamp; an inert goal otherwise. */
    static Goal lampGoal(CompanionEntity companion) {
        if (companion instanceof LampCarrier carrier) return new LampGoal(companion, carrier.lamp());
        // The inert goal never starts, so every companion gets the same registration whether or
        // not it carries a lamp.
        return new Goal() { @Override public boolean canUse() { return false; } };
    }
}
