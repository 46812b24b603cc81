package dev.pritavan.fabric.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

/** Planar white foam dash with a lifetime fade-out tail, and a per-spawn {@code scale}/{@code solid} variant to vary size and opacity. */
public class StreamFoamParticle extends CachedLightParticle {

    /** Base opacity; raised for solid dashes. */
    private float baseAlpha = 0.4F;

    protected StreamFoamParticle(ClientLevel level, double x, double y, double z,
                                 double vx, double vy, double vz, SpriteSet sprites) {
        super(level, x, y, z, sprites.first());
        this.xd = vx;
        this.yd = vy;
        this.zd = vz;
        this.gravity = 0.0F;
        // super.tick() multiplies velocity by friction each tick: 0.92^10 is about 0.43 of the
        // spawn speed after ten ticks.
        this.friction = 0.92F;
        this.hasPhysics = false;

        // Lifetime is 24 to 39 ticks; base quad size is 0.9 to 1.5 before any variant scale.
        this.lifetime = 24 + this.random.nextInt(16);
        this.quadSize = 0.9F + this.random.nextFloat() * 0.6F;

        this.rCol = 1.0F;
        this.gCol = 1.0F;
        this.bCol = 1.0F;
        this.alpha = this.baseAlpha;
    }

    /** Scale/solid variant: {@code scale} multiplies the jittered size, {@code solid} raises the opacity. */
    public StreamFoamParticle(ClientLevel level, double x, double y, double z,
                              double vx, double vy, double vz, float scale, boolean solid,
                              SpriteSet sprites) {
        this(level, x, y, z, vx, vy, vz, sprites);
        this.quadSize *= scale;
        // Both branches are set explicitly, so a non-solid dash gets 0.4 even if the field default
        // changes.
        this.baseAlpha = solid ? 0.85F : 0.4F;
        this.alpha = this.baseAlpha;
    }

    @Override
    public void tick() {
        // super.tick() handles aging, removal and motion; the fade is applied after it.
        super.tick();
        // Fade out in the last third of life, relative to the base opacity so solid dashes fade too.
        int fadeStart = this.lifetime * 2 / 3;
        // Example: solid (0.85) with lifetime 36 gives fadeStart 24, and at age 30 alpha is 0.425.
        if (this.age > fadeStart) {
            float t = (float) (this.age - fadeStart) / (float) (this.lifetime - fadeStart);
            this.alpha = this.baseAlpha * Math.max(0.0F, 1.0F - t);
        }
    }

    @Override
    protected Layer getLayer() {
        // Translucent, so the alpha fade blends.
        return Layer.TRANSLUCENT;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z,
                                       double dx, double dy, double dz,
                                       RandomSource random) {
            // Spawns through the provider use the plain constructor: unscaled, baseAlpha 0.4.
            return new StreamFoamParticle(level, x, y, z, dx, dy, dz, this.sprites);
        }
    }
}
