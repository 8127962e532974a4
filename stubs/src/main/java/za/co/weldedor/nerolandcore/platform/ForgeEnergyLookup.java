// Stand-in for the NeroLand core library's ForgeEnergyLookup (za.co.weldedor.nerolandcore.platform): the Forge
// capability through which machines expose their NeroEnergy storage. Written from the project's calls.
package za.co.weldedor.nerolandcore.platform;

import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;

import za.co.weldedor.nerolandcore.energy.NeroEnergyStorage;

public final class ForgeEnergyLookup {

    public static final Capability<NeroEnergyStorage> ENERGY =
            CapabilityManager.get(new CapabilityToken<NeroEnergyStorage>() { });

    private ForgeEnergyLookup() {
    }
}
