package za.co.weldedor.nerocompanion.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;

/**
 * The shared "find a safe spot near an anchor" search.
 */
public final class SafeSpot {
	private SafeSpot() {}

	/** Ring-outward scan: rings {@code minRing..maxRing} around {@code anchor},
	 *  each ring trying vertical offsets {@code 0, +1, -1, +2, -2, ..} up to
	 *  {@code ±maxDy}. Safety is {@code isSafe}'s call. Returns the first safe
	 *  candidate, or empty when none is safe. */
	public static Optional<BlockPos> find(BlockPos anchor, int minRing, int maxRing, int maxDy,
			Predicate<BlockPos> isSafe) {
		for (BlockPos pos : candidates(anchor, minRing, maxRing, maxDy)) {
			if (isSafe.test(pos)) return Optional.of(pos);
		}
		return Optional.empty();
	}

	/** The candidate positions in the order {@link #find} scans them. */
	public static List<BlockPos> candidates(BlockPos anchor, int minRing, int maxRing, int maxDy) {
		List<BlockPos> out = new ArrayList<>();
		// If minRing is greater than maxRing the list is empty. All candidates are built before
		// find tests any of them.
		for (int ring = minRing; ring <= maxRing; ring++) {
			for (int step = 0; step <= 2 * maxDy; step++) {
				// Steps 0, 1, 2, 3, 4 give dy 0, +1, -1, +2, -2.
				int dy = ((step + 1) / 2) * (step % 2 == 1 ? 1 : -1);
				for (int dx = -ring; dx <= ring; dx++) {
					for (int dz = -ring; dz <= ring; dz++) {
						// Keeps only the border of the square at Chebyshev distance ring. Ring 0
						// is the anchor column, and ring r has 8r cells per layer.
						if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
						out.add(anchor.offset(dx, dy, dz));
					}
				}
			}
		}
		return out;
	}
}
