package za.co.weldedor.nerocompanion.ai;

/**
 * Goal identifiers with fixed selector priorities. A {@link ModeController}
 * installs only the slots its current mode needs.
 *
 * <p>Lower priority values win. Several slots may be installed together
 * (follow + perch); the selector runs concurrent goals as long as their
 * flags do not clash.
 */
public enum GoalSlot {
    /**
     * Values match declaration order, 0 to 9. ModeController passes them straight to
     * GoalSelector.addGoal. Salvage borrows PERCH's value.
     */
    FLOAT(0),
    SLEEP(1),
    RETURN_HOME(2),
    PERCH(3),
    WORK(4),
    FOLLOW(5),
    STAY(6),
    TRAIT_IDLE(7),
    WANDER(8),
    LOOK(9);

    private final int priority;

    GoalSlot(int priority) {
        this.priority = priority;
    }

    public int priority() {
        return priority;
    }
}
