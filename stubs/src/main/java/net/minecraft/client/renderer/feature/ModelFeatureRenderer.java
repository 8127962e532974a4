// Stand-in for Minecraft's ModelFeatureRenderer (net.minecraft.client.renderer.feature): here only its crumbling
// overlay (a block being broken), handed to block-entity renderers. Written from the project's calls.
package net.minecraft.client.renderer.feature;

public final class ModelFeatureRenderer {

    private ModelFeatureRenderer() {
    }

    /** How far the block under a block entity has been broken. */
    public record CrumblingOverlay(int progress) {
    }
}
