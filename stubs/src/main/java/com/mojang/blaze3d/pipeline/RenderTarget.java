// Stand-in for Mojang's RenderTarget (com.mojang.blaze3d.pipeline): the frame the game draws into. There is no
// image behind it here; it only carries its size. Written from the project's calls.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {

    public final int width;
    public final int height;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
