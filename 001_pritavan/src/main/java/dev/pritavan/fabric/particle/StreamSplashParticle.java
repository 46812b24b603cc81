package dev.pritavan.fabric.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

/**
 * A water splash droplet, faintly tinted by the biome's water color, with a pure white foam variant.
 */
public class StreamSplashParticle extends CachedLightParticle {

    // The droplet moves with its starting velocity and falls back under gravity, without collision physics.
    protected StreamSplashParticle(ClientLevel level, double x, double y, double z,
                                   double vx, double vy, double vz, SpriteSet sprites) {
        // The first sprite is used for the whole life; the sprite set is never cycled.
        super(level, x, y, z, sprites.first());
        this.xd = vx;
        this.yd = vy;
        this.zd = vz;
        this.gravity = 0.4f;
        this.friction = 0.9f;
        this.hasPhysics = false;
        // Lifetime is 14 to 23 ticks, and the base size is 0.45 to 0.80 before any scale.
        this.lifetime = 14 + this.random.nextInt(10);
        this.quadSize = 0.45f + this.random.nextFloat() * 0.35f;
        // Sample the block's biome water tint but barely tint it: mostly white, with an 18% cast toward the water color.
        int wc = BiomeColors.getAverageWaterColor(
                level, BlockPos.containing(x, y, z));
        float w = 0.18f;
        // Each channel lands between 0.82 and 1.0. For example, a channel of 0 gives 0.82 and a
        // channel of 255 gives 1.0, so the droplet never darkens much.
        this.rCol = 1.0f - w + w * (((wc >> 16) & 0xFF) / 255.0f);
        this.gCol = 1.0f - w + w * (((wc >> 8) & 0xFF) / 255.0f);
        this.bCol = 1.0f - w + w * ((wc & 0xFF) / 255.0f);
        // High enough that the droplets read as water; still see-through so they blend.
        this.alpha = 0.92f;
    }

    public StreamSplashParticle(ClientLevel level, double x, double y, double z,
                                double vx, double vy, double vz, float scale, SpriteSet sprites) {
        this(level, x, y, z, vx, vy, vz, sprites);
        // Scale multiplies the random base size, so a scale of 1 keeps the 0.45 to 0.80 range.
        this.quadSize *= scale;
    }

    /**
     * With {@code poof} set: a larger, slower, longer-lived foam puff in pure white.
     */
    public StreamSplashParticle(ClientLevel level, double x, double y, double z,
                                double vx, double vy, double vz, float scale, boolean poof, SpriteSet sprites) {
        this(level, x, y, z, vx, vy, vz, scale, sprites); // faint biome tint from base ctor; override only if poof
        if (poof) {
            this.gravity = 0.03f;
            this.friction = 0.96f;
            this.lifetime = 28 + this.random.nextInt(20);
            this.quadSize *= 1.7f;
            // Pure white foam.
            this.rCol = 1.0f;
            this.gCol = 1.0f;
            this.bCol = 1.0f;
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Hold full opacity, then fade out in the final third of the life.
        int fadeStart = this.lifetime * 2 / 3;
        if (this.age > fadeStart) {
            // The fade starts from 0.92, not 1.0, so it continues from the opacity set in the
            // constructor.
            this.alpha = 0.92f * Math.max(0.0F, 1.0F - (float) (this.age - fadeStart) / (float) (this.lifetime - fadeStart));
        }
    }

    protected SingleQuadParticle.Layer getLayer() {
        return SingleQuadParticle.Layer.TRANSLUCENT;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double vx, double vy, double vz, RandomSource random) {
            // The provider always makes a plain droplet, with no extra scale and no foam.
            return new StreamSplashParticle(level, x, y, z, vx, vy, vz, this.sprites);
        }
    }
}
