/*
 * A foam particle that keeps its spawn velocity and drifts without gravity or collision, slowing
 * through friction, and fades from a base alpha to zero over the last third of its life. The
 * scaled constructor chains to the plain one, then multiplies the size and picks the base alpha
 * from the solid flag. The provider uses only the plain constructor, so provider-spawned foam has
 * scale 1 and base alpha 0.4.
 */
package dev.pritavan.neoforge.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

/**
 * White foam that drifts with its spawn velocity, slowed by friction, without gravity.
 * Fades out over the last third of its life.
 */
public class StreamFoamParticle extends SingleQuadParticle {

    /**
     * The alpha that the fade starts from; it is kept apart because alpha itself is overwritten on
     * each fading tick.
     */
    private float baseAlpha;

    protected StreamFoamParticle(ClientLevel level, double x, double y, double z,
                                 double vx, double vy, double vz, SpriteSet sprites) {
        super(level, x, y, z, sprites.first());
        this.baseAlpha = 0.4f;
        this.xd = vx;
        this.yd = vy;
        this.zd = vz;
        this.gravity = 0.0f;
        // The vanilla tick multiplies velocity by friction every tick, so a speed of 0.1 drops to
        // about 0.043 after 10 ticks.
        this.friction = 0.92f;
        this.hasPhysics = false;
        // Lifetime is 24 to 39 ticks.
        this.lifetime = 24 + this.random.nextInt(16);
        this.quadSize = 0.9f + this.random.nextFloat() * 0.6f;
        this.rCol = 1.0f;
        this.gCol = 1.0f;
        this.bCol = 1.0f;
        this.alpha = this.baseAlpha;
    }

    public StreamFoamParticle(ClientLevel level, double x, double y, double z,
                              double vx, double vy, double vz,
                              float scale, boolean solid, SpriteSet sprites) {
        this(level, x, y, z, vx, vy, vz, sprites);
        // Applied after the random size of 0.9 to 1.5, so scale multiplies that range.
        this.quadSize *= scale;
        this.baseAlpha = solid ? 0.85f : 0.4f;
        this.alpha = this.baseAlpha;
    }

    @Override
    public void tick() {
        // super.tick moves the particle, ages it and removes it at the end of its life; the fade
        // is computed afterwards from the new age.
        super.tick();
        // For example, with lifetime 30 fadeStart is 20, and at age 25 alpha is half of baseAlpha.
        // Since lifetime is at least 24, the divisor is never zero.
        int fadeStart = this.lifetime * 2 / 3;
        if (this.age > fadeStart) {
            this.alpha = this.baseAlpha
                    * Math.max(0.0f, 1.0f - (float) (this.age - fadeStart) / (this.lifetime - fadeStart));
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
            return new StreamFoamParticle(level, x, y, z, vx, vy, vz, this.sprites);
        }
    }
}
