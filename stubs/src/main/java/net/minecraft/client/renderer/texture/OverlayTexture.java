// Stand-in for Minecraft's OverlayTexture (net.minecraft.client.renderer.texture): the packed "no hurt or white
// flash" overlay value. Written from the project's calls.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {

    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {
    }
}
