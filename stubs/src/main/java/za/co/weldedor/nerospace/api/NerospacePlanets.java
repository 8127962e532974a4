// Stand-in for a sibling mod's API: NerospacePlanets (za.co.weldedor.nerospace.api): the planets a run defines, each
// bound to a dimension with its traits; a position's hazard is its planet's surface hazard (none off-planet).
// Written from the project's calls.
package za.co.weldedor.nerospace.api;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class NerospacePlanets {

    private static final Map<ResourceKey<Level>, PlanetId> BY_DIMENSION = new ConcurrentHashMap<>();
    private static final Map<PlanetId, PlanetTraits> TRAITS = new ConcurrentHashMap<>();

    private NerospacePlanets() {
    }

    public static void definePlanet(PlanetId planet, ResourceKey<Level> dimension, PlanetTraits traits) {
        TRAITS.put(planet, traits);
        BY_DIMENSION.put(dimension, planet);
    }

    public static Optional<PlanetId> byDimension(ResourceKey<Level> dimension) {
        return Optional.ofNullable(BY_DIMENSION.get(dimension));
    }

    public static PlanetTraits traits(PlanetId planet) {
        PlanetTraits traits = TRAITS.get(planet);
        if (traits == null) {
            throw new NoSuchElementException("unknown planet " + planet.id());
        }
        return traits;
    }

    public static Hazard hazardAt(ServerLevel level, BlockPos pos) {
        PlanetId planet = BY_DIMENSION.get(level.dimension());
        return planet == null ? Hazard.NONE : TRAITS.get(planet).surfaceHazard();
    }
}
