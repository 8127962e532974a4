// Stand-in for Minecraft's RenderPipelines (net.minecraft.client.renderer): the named pipelines GUI code blits with.
// Written from the project's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public final class RenderPipelines {

    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline("gui_textured");

    private RenderPipelines() {
    }
}
