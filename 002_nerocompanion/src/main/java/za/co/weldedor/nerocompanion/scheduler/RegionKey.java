package za.co.weldedor.nerocompanion.scheduler;

/**
 * Regional-cap bucket key ({@code CompanionLimits.maxActiveBotsPerChunkRegion}): an 8x8 chunk region in one
 * dimension.
 */
public record RegionKey(String dimension, int regionX, int regionZ) {

    /** Region edge in chunks. */
    public static final int CHUNKS = 8;

    /** The region containing the block at {@code (blockX, blockZ)} in {@code dimension}. */
    public static RegionKey ofBlock(String dimension, int blockX, int blockZ) {
        // Shifting by 4 gives the chunk, and floorDiv by 8 gives the region, rounding negatives
        // down. Block -1 is chunk -1, region -1; block 127 is region 0; block 128 is region 1.
        return new RegionKey(dimension,
                Math.floorDiv(blockX >> 4, CHUNKS), Math.floorDiv(blockZ >> 4, CHUNKS));
    }
}
