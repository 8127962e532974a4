/*
 * Holds at most one display pose per entity UUID in a static concurrent map; callers add and
 * remove poses by id, poseFor reads them, and serverStopped empties the whole map.
 */
package za.co.weldedor.nerocompanion.entity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * Registry of display poses keyed by entity UUID; cleared when the server
 * stops.
 */
public final class GalleryDisplays {
	private static final Map<UUID, GalleryPose> POSES = new ConcurrentHashMap<>();

	private GalleryDisplays() {}

	/**
	 * A second put for the same id replaces the earlier pose.
	 */
	public static void put(UUID entityId, GalleryPose pose) {
		POSES.put(entityId, pose);
	}

	/**
	 * Returns null when no pose is stored for the id.
	 */
	public static @Nullable GalleryPose poseFor(UUID entityId) {
		return POSES.get(entityId);
	}

	public static void remove(UUID entityId) {
		POSES.remove(entityId);
	}

	public static void serverStopped() {
		POSES.clear();
	}
}
