/*
 * Builds a client-side splash particle that picks a random lifetime and size and takes a pale tint
 * from the biome water colour at its spawn block. The scaled constructor adds a sprite and a size
 * factor, and the poof constructor calls it first, then overrides gravity, friction, lifetime,
 * size and colour. tick runs the inherited motion, then fades alpha over the last third of life.
 * The Provider builds through the base constructor only, so its particles get neither scale nor
 * poof.
 */
package dev.pritavan.forge.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * Translucent sheet particle tinted with the biome water colour at its position.
 */
public class StreamSplashParticle extends TextureSheetParticle {

    protected StreamSplashParticle(ClientLevel level, double x, double y, double z,
                                   double vx, double vy, double vz) {
        super(level, x, y, z);
        this.xd = vx;
        this.yd = vy;
        this.zd = vz;
        this.gravity = 0.25F;
        this.friction = 0.9F;
        // With physics off, the inherited move step skips block collision, so splashes pass
        // through terrain.
        this.hasPhysics = false;
        // nextInt(12) returns 0 to 11, so the lifetime is 12 to 23 ticks.
        this.lifetime = 12 + this.random.nextInt(12);
        this.quadSize = 0.45F + this.random.nextFloat() * 0.35F;
        // lighten the biome water colour towards white
        int biome = BiomeColors.getAverageWaterColor(level, BlockPos.containing(x, y, z));
        // Each channel maps 0..255 onto 0.82..1.0. For example, a channel of 63 gives 0.82 + 0.18
        // × 0.247 ≈ 0.864.
        this.rCol = 0.82F + 0.18F * ((biome >> 16 & 255) / 255.0F);
        this.gCol = 0.82F + 0.18F * ((biome >> 8 & 255) / 255.0F);
        this.bCol = 0.82F + 0.18F * ((biome & 255) / 255.0F);
        this.alpha = 0.92F;
    }

    /** Splash with the given sprites and a size multiplier. */
    public StreamSplashParticle(ClientLevel level, double x, double y, double z,
                                double vx, double vy, double vz, float scale, SpriteSet sprites) {
        this(level, x, y, z, vx, vy, vz);
        this.pickSprite(sprites);
        // The scale multiplies the random base size, so the result lies between 0.45 × scale and
        // 0.8 × scale.
        this.quadSize *= scale;
    }

    /** Poof variants are larger, floatier, longer-lived and untinted white. */
    public StreamSplashParticle(ClientLevel level, double x, double y, double z,
                                double vx, double vy, double vz, float scale,
                                boolean poof, SpriteSet sprites) {
        this(level, x, y, z, vx, vy, vz, scale, sprites);
        if (poof) {
            this.gravity = 0.03F;       // much floatier
            this.friction = 0.96F;
            this.lifetime = 28 + this.random.nextInt(20);
            // quadSize already carries the scale here, so a poof with scale 2 reaches 1.53 to
            // 2.72.
            this.quadSize *= 1.7F;
            // pure white, no water tint
            this.rCol = 1.0F;
            this.gCol = 1.0F;
            this.bCol = 1.0F;
        }
    }

    @Override
    public void tick() {
        super.tick();
        // The division is integer division. For lifetime 18, fadeStart is 12, and at age 15 the
        // alpha is 0.92 × (1 − 3/6) = 0.46. The max call keeps alpha from going negative.
        int fadeStart = this.lifetime * 2 / 3;
        if (this.age > fadeStart) {
            this.alpha = 0.92F * Math.max(0, 1 - (this.age - fadeStart) / (float) (this.lifetime - fadeStart));
        }
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                double x, double y, double z,
                                double vx, double vy, double vz, net.minecraft.util.RandomSource random) {
            StreamSplashParticle particle = new StreamSplashParticle(level, x, y, z, vx, vy, vz);
            particle.pickSprite(sprites);
            return particle;
        }
    }
}
