package za.co.weldedor.nerocompanion.client;

import za.co.weldedor.nerocompanion.entity.CompanionMode;

/**
 * Overrides the look of one companion entity while a preview is shown: the previewed skin and
 * hat on a calm, fully charged companion in FOLLOW mode.
 */
public final class LookPreview {
    /**
     * -1 means no preview. Only one entity is previewed at a time, and begin() replaces any
     * earlier preview.
     */
    private static int entityId = -1;
    private static String skin = "";
    private static String hat = "";

    private LookPreview() {
    }

    public static void begin(int previewEntity, String previewSkin, String previewHat) {
        entityId = previewEntity;
        skin = previewSkin == null ? "" : previewSkin;
        hat = previewHat == null ? "" : previewHat;
    }

    public static void end() {
        // Skin and hat are left in place, but apply() ignores them while entityId is negative.
        entityId = -1;
    }

    /** Applies the preview look if {@code info} belongs to the previewed entity. */
    static void apply(CompanionRenderInfo info) {
        if (entityId < 0 || info.entityId != entityId) return;
        info.preview = true;
        info.skin = skin;
        info.hat = hat;
        // a calm idle state, whatever the real unit is doing
        info.flags = 0;
        info.energyPct = 100;
        info.mode = CompanionMode.FOLLOW;
        info.aggressive = false;
        info.lungeTicks = 0;
    }
}
