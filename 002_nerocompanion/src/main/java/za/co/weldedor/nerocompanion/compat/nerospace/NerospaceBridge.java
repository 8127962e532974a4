package za.co.weldedor.nerocompanion.compat.nerospace;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import za.co.weldedor.nerospace.api.Hazard;
import za.co.weldedor.nerospace.api.NerospacePlanets;
import za.co.weldedor.nerospace.api.PlanetId;

/**
 * The only source file in the mod that names {@code za.co.weldedor.nerospace}
 * types. It is touched exclusively after {@link NerospaceCompat#init()} has
 * confirmed the mod is present, so the class loader never sees these imports on
 * instances that do not carry the optional mod.
 *
 * <p>The planet's gravity comes from its traits (Earth's 1.0 when the dimension
 * is no known planet); radiation from the hazard at the position.
 */
final class NerospaceBridge {

    private NerospaceBridge() {}

    /** Resolves the API class, throwing a LinkageError now if the mod's API has shifted. */
    static void probe() {
        NerospacePlanets.class.getName();
    }

    static OffWorld environment(ServerLevel level, BlockPos pos) {
        // A space level that maps to no known planet keeps Earth's 1.0 gravity but still reads as
        // off world.
        Optional<PlanetId> body = NerospacePlanets.byDimension(level.dimension());
        double gravity = body.isPresent()
                ? NerospacePlanets.traits(body.get()).defaultGravity()
                : 1.0D;
        // Only the radiation hazard counts; any other hazard reads as no radiation.
        boolean radiation = NerospacePlanets.hazardAt(level, pos) == Hazard.RADIATION;
        // offEarth is always true here because callers reach this only for levels already classed
        // as space.
        return new OffWorld(true, gravity, radiation);
    }

}
