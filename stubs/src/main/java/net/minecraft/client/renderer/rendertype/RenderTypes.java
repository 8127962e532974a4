// Stand-in for Minecraft's RenderTypes (net.minecraft.client.renderer.rendertype): the render types entities draw
// with. Written from the project's calls.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderTypes {

    private RenderTypes() {
    }

    public static RenderType entityCutoutNoCull(Identifier texture) {
        // New each call in this stub; the game caches one per texture.
        return new RenderType("entity_cutout_no_cull", texture);
    }

    public static RenderType entityTranslucentEmissive(Identifier texture) {
        return new RenderType("entity_translucent_emissive", texture);
    }
}
