/*
 * A splash particle that starts near white, tinted slightly toward the biome water color, and is
 * moved by the vanilla gravity and friction step without collision; it fades from 0.92 alpha over
 * the last third of its life. The three constructors chain: the base one sets the splash values,
 * the scaled one multiplies the size, and the poof one then overrides gravity, friction, lifetime,
 * size and color. The provider builds only the base splash.
 */
package dev.pritavan.neoforge.particle;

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
 * A water splash lightly tinted with the biome water color, pulled down by gravity. The "poof"
 * variant is a larger, white, slow-falling and longer-lived mist puff. Alpha fades over the last
 * third of its life.
 */
public class StreamSplashParticle extends SingleQuadParticle {

    protected StreamSplashParticle(ClientLevel level, double x, double y, double z,
                                   double vx, double vy, double vz, SpriteSet sprites) {
        super(level, x, y, z, sprites.first());
        this.xd = vx;
        this.yd = vy;
        this.zd = vz;
        // The vanilla tick subtracts 0.04 times gravity from the vertical speed each tick, so a
        // splash loses 0.01 blocks/tick of vertical speed per tick.
        this.gravity = 0.25f;
        this.friction = 0.90f;
        this.hasPhysics = false;
        // Lifetime is 12 to 23 ticks.
        this.lifetime = 12 + this.random.nextInt(12);
        this.quadSize = 0.45f + this.random.nextFloat() * 0.35f;
        // A touch of water tint.
        int wc = BiomeColors.getAverageWaterColor(level, BlockPos.containing(x, y, z));
        // Each channel becomes 0.82 plus 0.18 times the water channel, so it stays between 0.82
        // (channel 0) and 1.0 (channel 255).
        this.rCol = 0.82f + 0.18f * (((wc >> 16) & 0xFF) / 255.0f);
        this.gCol = 0.82f + 0.18f * (((wc >> 8) & 0xFF) / 255.0f);
        this.bCol = 0.82f + 0.18f * ((wc & 0xFF) / 255.0f);
        this.alpha = 0.92f;
    }

    public StreamSplashParticle(ClientLevel level, double x, double y, double z,
                                double vx, double vy, double vz, float scale, SpriteSet sprites) {
        this(level, x, y, z, vx, vy, vz, sprites);
        // Multiplies the random base size of 0.45 to 0.8.
        this.quadSize *= scale;
    }

    // poof=true: a white mist puff instead of a splash
    public StreamSplashParticle(ClientLevel level, double x, double y, double z,
                                double vx, double vy, double vz, float scale, boolean poof, SpriteSet sprites) {
        this(level, x, y, z, vx, vy, vz, scale, sprites);
        // These overrides run after the scaled constructor, so the 1.7 factor compounds with
        // scale; alpha stays 0.92.
        if (poof) {
            this.gravity = 0.03f;          // barely falls
            this.friction = 0.96f;
            // Poof lifetime is 28 to 47 ticks, in place of the 12 to 23 ticks set earlier.
            this.lifetime = 28 + this.random.nextInt(20);
            this.quadSize *= 1.7f;
            this.rCol = 1.0f;
            this.gCol = 1.0f;
            this.bCol = 1.0f;
        }
    }

    @Override
    public void tick() {
        super.tick();
        // With the shortest lifetime of 12, fadeStart is 8, so the divisor is at least 4.
        int fadeStart = this.lifetime * 2 / 3;
        if (this.age > fadeStart) {
            this.alpha = 0.92f * Math.max(0.0f, 1.0f - (float) (this.age - fadeStart) / (this.lifetime - fadeStart));
        }
    }

    @Override
    protected net.minecraft.client.particle.SingleQuadParticle.Layer getLayer() {
        return Layer.TRANSLUCENT; // dissolves to transparent
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        public Provider(SpriteSet sprites) { this.sprites = sprites; }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z, double vx, double vy, double vz,
                                       RandomSource random) {
            // Ignores the random argument and uses the particle's own random source.
            return new StreamSplashParticle(level, x, y, z, vx, vy, vz, this.sprites);
        }
    }
}
