// Stand-in for a sibling mod's API: PlanetTraits (za.co.weldedor.nerospace.api): a planet's gravity (Earth = 1.0)
// and the hazard on its surface. Written from the project's calls.
package za.co.weldedor.nerospace.api;

public record PlanetTraits(double defaultGravity, Hazard surfaceHazard) {
}
