// Stand-in for the NeroLand core library's NeoForgeEnergyLookup (za.co.weldedor.nerolandcore.platform): the NeoForge
// block capability through which machines expose their NeroEnergy storage, per side. Written from the project's calls.
package za.co.weldedor.nerolandcore.platform;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.capabilities.BlockCapability;

import za.co.weldedor.nerolandcore.energy.NeroEnergyStorage;

public final class NeoForgeEnergyLookup {

    public static final BlockCapability<NeroEnergyStorage, @Nullable Direction> ENERGY =
            BlockCapability.createSided(Identifier.fromNamespaceAndPath("nerolandcore", "energy"), NeroEnergyStorage.class);

    private NeoForgeEnergyLookup() {
    }
}
