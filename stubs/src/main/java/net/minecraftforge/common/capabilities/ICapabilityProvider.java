// Stand-in for Forge's ICapabilityProvider (net.minecraftforge.common.capabilities): answers the capabilities an
// object exposes, per side. Written from the project's calls.
package net.minecraftforge.common.capabilities;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.Direction;
import net.minecraftforge.common.util.LazyOptional;

public interface ICapabilityProvider {

    /** The capability as seen from {@code side} (null: no particular side); empty when not exposed there. */
    <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side);
}
