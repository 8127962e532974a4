// Stand-in for the NeroLand core library's EnergyConversions (za.co.weldedor.nerolandcore.energy): the fixed
// exchange rate between NeroEnergy and Forge Energy. Written from the project's calls.
package za.co.weldedor.nerolandcore.energy;

public final class EnergyConversions {

    /** Forge Energy per NeroEnergy unit. */
    public static final double NERO_TO_FORGE = 2.0;

    private EnergyConversions() {
    }

    public static double neroToForgeRatio() {
        return NERO_TO_FORGE;
    }
}
