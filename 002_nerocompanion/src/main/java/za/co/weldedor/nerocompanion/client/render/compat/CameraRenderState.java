package za.co.weldedor.nerocompanion.client.render.compat;

/** Camera marker kept for source-level render compatibility. */
public final class CameraRenderState {
    /** Camera state used by immediate-mode legacy renderers. */
    public static final CameraRenderState INSTANCE = new CameraRenderState();

    /**
     * The private constructor keeps INSTANCE the only instance; it holds no state.
     */
    private CameraRenderState() {}
}
