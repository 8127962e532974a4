package za.co.weldedor.nerocompanion.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.Nullable;

/**
 * The companion's displays. Each kind is a single-sprite, camera-facing
 * particle (a {@link SingleQuadParticle}) with its own motion, fade and size
 * law -- one class, five configurations.
 */
public class CompanionParticle extends SingleQuadParticle {

    /** The fixed repertoire of companion displays. */
    public enum Kind {
        /** Short-lived emissive sparks. */
        CHARGE_SPARK(12, 0.06F, true),
        /** A slow "z" that grows while rising and fades out. */
        SLEEP_Z(40, 0.10F, false),
        /** A short, bright, stationary marker. */
        SCOUT_PING(10, 0.25F, true),
        /** A rising emissive heart that fades near the end of its life. */
        BOND_HEART(20, 0.12F, true),
        /** A quickly slowing puff that fades near the end of its life. */
        SCRAP_PUFF(16, 0.15F, false);

        /**
         * Lifetime in ticks. tick divides age by it to get the 0-to-1 progress that drives growth
         * and fading.
         */
        final int life;
        /**
         * Starting quad size. SLEEP_Z treats it as the full size it reaches at the end of its
         * life.
         */
        final float size;
        final boolean emissive;

        Kind(int life, float size, boolean emissive) {
            this.life = life;
            this.size = size;
            this.emissive = emissive;
        }
    }

    private final SpriteSet sprites;
    private final Kind kind;
    private final float baseSize;

    protected CompanionParticle(ClientLevel level, double x, double y, double z,
            double xd, double yd, double zd, SpriteSet sprites, Kind kind) {
        // The base constructor needs a sprite up front; the age-based sprite set at the end of
        // this constructor replaces it.
        super(level, x, y, z, sprites.first());
        this.sprites = sprites;
        this.kind = kind;

        this.hasPhysics = false;
        // Default drag for kinds that set none of their own; 1.0 would mean no slowing at all.
        this.friction = 0.96F;
        this.lifetime = kind.life;
        this.baseSize = kind.size;
        this.quadSize = kind.size;

        // Each kind owns its own drift; the emitter's velocity is respected
        // where motion has a meaning and ignored where it does not.
        switch (kind) {
            case CHARGE_SPARK -> {                       // emitter's velocity, rising if none given
                this.xd = xd;
                // A spark given no vertical speed still starts upward at 0.05 per tick before its
                // 0.05 gravity acts on it.
                this.yd = yd == 0 ? 0.05 : yd;
                this.zd = zd;
                this.gravity = 0.05F;
            }
            case SLEEP_Z -> {                            // a slow, lazy climb
                this.xd = 0.008;
                this.yd = 0.02;
                this.zd = 0.0;
                this.gravity = 0.0F;
                this.friction = 1.0F;
                this.setAlpha(0.6F);
            }
            case SCOUT_PING -> {                         // holds still
                this.xd = 0;
                this.yd = 0;
                this.zd = 0;
                this.gravity = 0.0F;
            }
            case BOND_HEART -> {                         // rises steadily
                this.xd = 0;
                this.yd = 0.04;
                this.zd = 0;
                this.gravity = 0.0F;
                this.friction = 1.0F;
            }
            case SCRAP_PUFF -> {                         // emitter's spray, slowing fast
                this.xd = xd;
                this.yd = yd;
                this.zd = zd;
                this.gravity = 0.0F;
                this.friction = 0.85F;
            }
        }
        this.setSpriteFromAge(sprites);
    }

    /**
     * Drawn translucent, as every kind may carry alpha below 1.
     */
    public Layer getLayer() {
        return Layer.TRANSLUCENT;
    }

    @Override
    public void tick() {
        super.tick();
        // super.tick may remove the particle once its age reaches the lifetime; a removed particle
        // needs no further size or alpha.
        if (removed) return;
        // Math.max guards against a zero lifetime. For a 40-tick SLEEP_Z at age 34, t = 0.85.
        float t = (float) age / Math.max(1, lifetime);
        // SLEEP_Z grows from half to full size (0.05 to 0.10) and holds alpha 0.6 until t = 0.7,
        // then fades linearly: at t = 0.85 alpha is 0.3.
        if (kind == Kind.SLEEP_Z) {
            quadSize = baseSize * (0.5F + 0.5F * t);         // grows as it rises
            setAlpha(0.6F * (1.0F - Math.max(0, t - 0.7F) / 0.3F)); // hold, then fade out
        } else if (kind == Kind.SCRAP_PUFF || kind == Kind.BOND_HEART) {
            // Full opacity until t = 0.6, then linear to zero: at t = 0.8 alpha is 0.5.
            setAlpha(1.0F - Math.max(0, t - 0.6F) / 0.4F);  // hold, then fade
        }
        this.setSpriteFromAge(sprites);
    }

    @Override
    protected int getLightCoords(float partialTick) {
        // Emissive kinds are drawn full-bright; the rest take the world's light.
        return kind.emissive ? 15728880 : super.getLightCoords(partialTick);
    }

    /** Shared factory for every companion particle kind. */
    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        private final Kind kind;

        public Provider(SpriteSet sprites, Kind kind) {
            this.sprites = sprites;
            this.kind = kind;
        }

        @Nullable
        @Override
        public Particle createParticle(SimpleParticleType options, ClientLevel level,
                double x, double y, double z, double xd, double yd, double zd, RandomSource random) {
            // One Provider exists per kind; the particle options and random source are not used.
            return new CompanionParticle(level, x, y, z, xd, yd, zd, sprites, kind);
        }
    }
}
