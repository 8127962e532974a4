package za.co.weldedor.nerocompanion.ai.drone;

import net.minecraft.util.Mth;

/** The pure rules of the scout-ahead flight: where "ahead" is and when the drone re-paths to it. */
final class ScoutAheadRules {

	/** Heights above the owner's feet to fly at, tried in order: head height, then lower, then higher. */
	static final double[] HEIGHTS = {2.0, 1.0, 3.0};

	/** How far the ahead point must move from the current target before the drone re-paths. */
	static final double RETARGET_DISTANCE = 2.0;

	private ScoutAheadRules() {
	}

	/** Whether the ahead point {@code a} has moved far enough from the target {@code t} to re-path. */
	static boolean retarget(double tx, double ty, double tz, double ax, double ay, double az) {
		// Squared distance against the squared threshold, with no square root. A move of (2, 0, 0)
		// gives 4, which is not above 4, so a shift of exactly two blocks does not re-path.
		double dx = ax - tx;
		double dy = ay - ty;
		double dz = az - tz;
		return dx * dx + dy * dy + dz * dz > RETARGET_DISTANCE * RETARGET_DISTANCE;
	}

	/** The unit {x, z} of the owner's gaze on the ground plane; a straight up or down look falls back to the yaw. */
	static double[] horizontal(double lookX, double lookZ, float yRot) {
		double length = Math.sqrt(lookX * lookX + lookZ * lookZ);
		// Below this the gaze has no usable horizontal part and normalising would divide by near
		// zero. The yaw fallback gives {0, 1} at yaw 0 and {-1, 0} at yaw 90.
		if (length < 1.0E-3) {
			float yaw = yRot * Mth.DEG_TO_RAD;
			return new double[]{-Mth.sin(yaw), Mth.cos(yaw)};
		}
		return new double[]{lookX / length, lookZ / length};
	}
}
