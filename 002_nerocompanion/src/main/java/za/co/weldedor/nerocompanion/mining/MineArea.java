package za.co.weldedor.nerocompanion.mining;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;

/**
 * The box a mining job clears: the lowest corner plus the size on each axis, each at most the
 * configured edge. Blocks are visited top layer first, so the bot never digs out its own footing.
 */
public record MineArea(BlockPos min, int sizeX, int sizeY, int sizeZ) {

    /**
     * Decoding fails for any size outside 1..16.
     */
    public static final Codec<MineArea> CODEC = RecordCodecBuilder.create(i -> i.group(
            BlockPos.CODEC.fieldOf("min").forGetter(MineArea::min),
            Codec.intRange(1, 16).fieldOf("x").forGetter(MineArea::sizeX),
            Codec.intRange(1, 16).fieldOf("y").forGetter(MineArea::sizeY),
            Codec.intRange(1, 16).fieldOf("z").forGetter(MineArea::sizeZ)
    ).apply(i, MineArea::new));

    public MineArea {
        // Stored immutable so a mutable position passed in cannot shift the box.
        min = min.immutable();
    }

    /** The configured edge, kept within 1..16. */
    public static int clampEdge(int configured) {
        // Values below 1 become 1 and values above 16 become 16.
        return Math.max(1, Math.min(16, configured));
    }

    /** The box between the corners; an axis longer than {@code edge} keeps the part nearest {@code first}. */
    public static MineArea of(BlockPos first, BlockPos second, int edge) {
        int[] x = span(first.getX(), second.getX(), edge);
        int[] y = span(first.getY(), second.getY(), edge);
        int[] z = span(first.getZ(), second.getZ(), edge);
        return new MineArea(new BlockPos(x[0], y[0], z[0]), x[1], y[1], z[1]);
    }

    /** Whether {@link #of} would cut the box short on some axis. */
    public static boolean wouldClamp(BlockPos first, BlockPos second, int edge) {
        // >= because a span holds difference plus one blocks. With edge 16, a difference of 15
        // fits and 16 is cut.
        return Math.abs(second.getX() - first.getX()) >= edge
                || Math.abs(second.getY() - first.getY()) >= edge
                || Math.abs(second.getZ() - first.getZ()) >= edge;
    }

    /** {lowest coordinate, size} of one axis, clamped from {@code from} toward {@code to}. */
    private static int[] span(int from, int to, int edge) {
        int size = Math.min(Math.abs(to - from) + 1, edge);
        // From 10 toward 3 with edge 4: size min(8, 4) = 4, lowest 10 - 4 + 1 = 7, so 7..10 is
        // kept, nearest the first corner.
        return new int[]{to >= from ? from : from - size + 1, size};
    }

    public int volume() {
        // At most 16 × 16 × 16 = 4096 blocks.
        return sizeX * sizeY * sizeZ;
    }

    /** The {@code index}-th block: top layer first, then rows along z, then x. */
    public BlockPos at(int index) {
        int layer = sizeX * sizeZ;
        // In a 3×2×3 box, index 10: layer size 9, y = 2 - 1 - 1 = 0, rest 1, giving offset (1, 0,
        // 0). Index 0 is on the top layer.
        int y = sizeY - 1 - index / layer;
        int rest = index % layer;
        return min.offset(rest % sizeX, y, rest / sizeX);
    }
}
