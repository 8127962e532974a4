package za.co.weldedor.nerocompanion.client.render.compat;

/** Source-compatible namespace for crumbling model-feature arguments. */
public final class ModelFeatureRenderer {
    private ModelFeatureRenderer() {}

    /** Marker argument kept for render-state source parity. */
    public static final class CrumblingOverlay {
        /**
         * Nothing here creates one, so callers receive null for it.
         */
        private CrumblingOverlay() {}
    }
}
