/*
 * A translucent white foam puff that keeps its spawn velocity, damped each tick by the 0.92
 * friction in the base particle update, and fades out over the last third of its life. The
 * protected constructor sets the random size, lifetime and a default 0.4 opacity. The public
 * constructor builds on it, adding a sprite, a size scale and a solid or translucent opacity.
 * baseAlpha links construction and tick(), so the fade starts from whichever opacity was chosen.
 */
package dev.pritavan.forge.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

public class StreamFoamParticle extends TextureSheetParticle {

    /**
     * Opacity the fade scales down from; tick() reads it every frame, so any constructor must
     * settle it before the first tick.
     */
    private float baseAlpha = 0.4F;

    protected StreamFoamParticle(ClientLevel level, double x, double y, double z,
                                 double vx, double vy, double vz) {
        super(level, x, y, z);
        this.xd = vx;
        this.yd = vy;
        this.zd = vz;
        this.gravity = 0.0F;
        this.friction = 0.92F;
        this.hasPhysics = false;
        this.lifetime = 24 + this.random.nextInt(16);
        this.quadSize = 0.9F + this.random.nextFloat() * 0.6F;
        this.rCol = 1.0F;
        this.gCol = 1.0F;
        this.bCol = 1.0F;
        this.alpha = baseAlpha;
    }

    public StreamFoamParticle(ClientLevel level, double x, double y, double z,
                              double vx, double vy, double vz,
                              float scale, boolean solid, SpriteSet sprites) {
        this(level, x, y, z, vx, vy, vz);
        this.pickSprite(sprites);
        // Scales the random 0.9 to 1.5 size picked by the delegated constructor.
        this.quadSize *= scale;
        // The delegated constructor already copied the default into alpha, so alpha is reset to
        // match below.
        this.baseAlpha = solid ? 0.85F : 0.4F;
        this.alpha = baseAlpha;
    }

    @Override
    public void tick() {
        // The base update moves, slows and ages the particle, so the fade below sees the new age.
        super.tick();
        // Example: lifetime 36 gives fadeStart 24, and at age 30 alpha is baseAlpha times 1 minus
        // 6/12, half of baseAlpha; lifetime 24..39 keeps the divisor at least 8.
        int fadeStart = this.lifetime * 2 / 3;
        if (this.age > fadeStart) {
            this.alpha = baseAlpha * Math.max(0.0F,
                    1.0F - (float) (this.age - fadeStart) / (float) (this.lifetime - fadeStart));
        }
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        public Provider(SpriteSet sprites) { this.sprites = sprites; }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                double x, double y, double z,
                                double vx, double vy, double vz, net.minecraft.util.RandomSource random) {
            StreamFoamParticle p = new StreamFoamParticle(level, x, y, z, vx, vy, vz);
            p.pickSprite(sprites);
            return p;
        }
    }
}
