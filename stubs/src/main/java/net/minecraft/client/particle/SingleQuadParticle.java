// Stand-in for Minecraft's SingleQuadParticle (net.minecraft.client.particle): a particle drawn as one camera-facing
// sprite quad of a given size. Written from the project's calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public abstract class SingleQuadParticle extends Particle {

    /** Which pass the quad is drawn in. */
    public static final class Layer {
        public static final Layer OPAQUE = new Layer(false);
        public static final Layer TRANSLUCENT = new Layer(true);

        private final boolean translucent;

        private Layer(boolean translucent) {
            this.translucent = translucent;
        }
    }

    protected float quadSize;
    protected TextureAtlasSprite sprite;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
        super(level, x, y, z);
        this.sprite = sprite;
        this.quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;
    }

    protected abstract Layer getLayer();

    /** Picks the sprite for how far through its life the particle is. */
    public void setSpriteFromAge(SpriteSet sprites) {
        if (!removed) {
            sprite = sprites.get(age, lifetime);
        }
    }
}
