// Stand-in for the NeroLand core library's MapBounds (za.co.weldedor.nerolandcore.map): the block window (x and z,
// inclusive) a map query covers. Written from the project's calls.
package za.co.weldedor.nerolandcore.map;

public record MapBounds(int minX, int minZ, int maxX, int maxZ) {

    public MapBounds {
        if (minX > maxX || minZ > maxZ) {
            throw new IllegalArgumentException("empty map bounds");
        }
    }

    /** The window of {@code radius} blocks around a centre. */
    public static MapBounds around(int x, int z, int radius) {
        return new MapBounds(x - radius, z - radius, x + radius, z + radius);
    }

    public int centreX() {
        return Math.floorDiv(minX + maxX, 2);
    }

    public int centreZ() {
        return Math.floorDiv(minZ + maxZ, 2);
    }

    public boolean contains(int x, int z) {
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }
}
