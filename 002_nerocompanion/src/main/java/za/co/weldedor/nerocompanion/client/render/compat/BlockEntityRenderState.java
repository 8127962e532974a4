package za.co.weldedor.nerocompanion.client.render.compat;

/** State consumed by the block-entity renderer compatibility bridge. */
public class BlockEntityRenderState {
    /** Packed light coordinates. */
    public int lightCoords;
}
