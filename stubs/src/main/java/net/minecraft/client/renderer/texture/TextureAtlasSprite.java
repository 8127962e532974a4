// Stand-in for Minecraft's TextureAtlasSprite (net.minecraft.client.renderer.texture): one named image of a texture
// atlas (there are no images here). Written from the project's calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public final class TextureAtlasSprite {

    private final Identifier name;

    public TextureAtlasSprite(Identifier name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "TextureAtlasSprite[" + name + "]";
    }
}
