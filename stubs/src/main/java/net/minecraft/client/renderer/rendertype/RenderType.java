// Stand-in for Minecraft's RenderType (net.minecraft.client.renderer.rendertype): how geometry is drawn (which
// kind of pass, which texture). Only the name and texture are kept. Written from the project's calls.
package net.minecraft.client.renderer.rendertype;

import org.jetbrains.annotations.Nullable;

import net.minecraft.resources.Identifier;

public final class RenderType {

    private final String name;
    private final @Nullable Identifier texture;

    RenderType(String name, @Nullable Identifier texture) {
        this.name = name;
        this.texture = texture;
    }

    @Override
    public String toString() {
        return "RenderType[" + name + (texture == null ? "" : ", " + texture) + "]";
    }
}
