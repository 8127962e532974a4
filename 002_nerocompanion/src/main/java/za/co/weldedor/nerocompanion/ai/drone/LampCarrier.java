package za.co.weldedor.nerocompanion.ai.drone;

/** A companion that carries a {@link DroneLamp}. */
public interface LampCarrier {
    /**
     * Supplies the lamp that LampGoal ticks and clears. lampGoal() builds a working goal only for
     * companions that implement this.
     */
    DroneLamp lamp();
}
