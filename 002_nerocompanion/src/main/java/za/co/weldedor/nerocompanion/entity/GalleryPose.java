package za.co.weldedor.nerocompanion.entity;

import org.jetbrains.annotations.Nullable;

/**
 * A frame a companion display is asked to hold.
 *
 * @param mode       null = no mode shown
 * @param flags      state bit flags (e.g. sleep/work)
 * @param energyPercent clamped 0-100, or -1 when not posed
 * @param bondLevel  clamped 0-4, or -1 when not posed
 * @param nameVisible whether the name label is shown
 */
public record GalleryPose(
		@Nullable CompanionMode mode,
		byte flags,
		int energyPercent,
		int bondLevel,
		boolean nameVisible
) {
	public static GalleryPose still() {
		return new GalleryPose(null, (byte) 0, -1, -1, false);
	}

	public static GalleryPose asleep() {
		return new GalleryPose(CompanionMode.SLEEP, (byte) 2, -1, -1, false);
	}

	public static GalleryPose napping() {
		return new GalleryPose(null, (byte) 16, -1, -1, false);
	}

	public static GalleryPose working(CompanionMode mode) {
		return new GalleryPose(mode, (byte) 4, -1, -1, false);
	}

	public static GalleryPose charging() {
		// Flags 6 are 2 | 4, the asleep and working bits together. The energy readout is fixed at
		// 60%.
		return new GalleryPose(CompanionMode.SLEEP, (byte) 6, 60, -1, false);
	}

	public static GalleryPose energy(int percent) {
		// Clamped, so energy(150) shows 100 and energy(-5) shows 0.
		return new GalleryPose(null, (byte) 0, Math.max(0, Math.min(100, percent)), -1, false);
	}

	public static GalleryPose bond(int level) {
		// Clamped to 0–4, so bond(9) shows 4. Bond poses are the only presets that show the name
		// label.
		return new GalleryPose(null, (byte) 0, -1, Math.max(0, Math.min(4, level)), true);
	}

	@Nullable
	public CompanionMode mode() {
		return mode;
	}

}
