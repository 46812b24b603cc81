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

    /**
     * Shared setup for both public constructors and the provider; it applies no scale and sets the
     * biome tint.
     */
    protected StreamSplashParticle(ClientLevel level, double x, double y, double z,
                                   double vx, double vy, double vz) {
        super(level, x, y, z);
        this.f_107215_ = vx;
        this.f_107216_ = vy;
        this.f_107217_ = vz;
        this.f_107226_ = 0.25F;
        this.f_172258_ = 0.9F;
        this.f_107219_ = false;
        this.f_107225_ = 12 + this.f_107223_.m_188503_(12);
        this.f_107663_ = 0.45F + this.f_107223_.m_188501_() * 0.35F;
        // lighten the biome water colour towards white
        int biome = BiomeColors.m_108811_(level, BlockPos.m_274561_(x, y, z));
        // Each channel maps 0..255 onto 0.82..1.0, so the tint never goes darker than 0.82. A
        // channel of 128 gives about 0.91.
        this.f_107227_ = 0.82F + 0.18F * ((biome >> 16 & 255) / 255.0F);
        this.f_107228_ = 0.82F + 0.18F * ((biome >> 8 & 255) / 255.0F);
        this.f_107229_ = 0.82F + 0.18F * ((biome & 255) / 255.0F);
        this.f_107230_ = 0.92F;
    }

    /** Splash with the given sprites and a size multiplier. */
    public StreamSplashParticle(ClientLevel level, double x, double y, double z,
                                double vx, double vy, double vz, float scale, SpriteSet sprites) {
        this(level, x, y, z, vx, vy, vz);
        this.m_108335_(sprites);
        this.f_107663_ *= scale;
    }

    /** Poof variants are larger, floatier, longer-lived and untinted white. */
    public StreamSplashParticle(ClientLevel level, double x, double y, double z,
                                double vx, double vy, double vz, float scale,
                                boolean poof, SpriteSet sprites) {
        // Chaining through the scaled constructor applies scale first, and the 1.7 factor below
        // stacks on it. For example, scale 2 gives 3.4 times the base size.
        this(level, x, y, z, vx, vy, vz, scale, sprites);
        if (poof) {
            this.f_107226_ = 0.03F;       // much floatier
            this.f_172258_ = 0.96F;
            this.f_107225_ = 28 + this.f_107223_.m_188503_(20);
            this.f_107663_ *= 1.7F;
            // pure white, no water tint
            this.f_107227_ = 1.0F;
            this.f_107228_ = 1.0F;
            this.f_107229_ = 1.0F;
        }
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // Integer division: a lifetime of 18 starts fading after 12, and at 15 the value is 0.92 ×
        // 0.5 = 0.46. The 0.92 factor matches the constructor's value, so nothing jumps when
        // fading begins.
        int fadeStart = this.f_107225_ * 2 / 3;
        if (this.f_107224_ > fadeStart) {
            this.f_107230_ = 0.92F * Math.max(0, 1 - (this.f_107224_ - fadeStart) / (float) (this.f_107225_ - fadeStart));
        }
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level,
                                double x, double y, double z,
                                double vx, double vy, double vz) {
            // Uses the unscaled constructor, so the size is never multiplied here.
            StreamSplashParticle particle = new StreamSplashParticle(level, x, y, z, vx, vy, vz);
            particle.m_108335_(sprites);
            return particle;
        }
    }
}
