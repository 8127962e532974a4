// Stand-in for the NeroLand core library's NeroEnergyStorage (za.co.weldedor.nerolandcore.energy): a store of
// NeroEnergy (NE) that can be filled and drained. Written from the project's calls.
package za.co.weldedor.nerolandcore.energy;

public interface NeroEnergyStorage {

    long getAmount();

    long getCapacity();

    /** Adds up to {@code amount}; returns how much was (or, when simulating, would be) accepted. */
    long insert(long amount, boolean simulate);

    /** Takes up to {@code amount}; returns how much was (or, when simulating, would be) taken. */
    long extract(long amount, boolean simulate);
}
