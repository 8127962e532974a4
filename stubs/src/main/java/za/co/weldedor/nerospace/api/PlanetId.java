// Stand-in for a sibling mod's API: PlanetId (za.co.weldedor.nerospace.api): a planet's id. Written from the
// project's calls.
package za.co.weldedor.nerospace.api;

import net.minecraft.resources.Identifier;

public record PlanetId(Identifier id) {
}
