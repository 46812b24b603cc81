package dev.pritavan.forge.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * A foam speck moved by the base particle tick that fades over the last third of its life. The
 * solid variant is more opaque.
 */
public class StreamFoamParticle extends TextureSheetParticle {

    /**
     * This field is not final because the sprite constructor overwrites it after this() has
     * already set the alpha from the default.
     */
    private float baseAlpha = 0.4F;

    protected StreamFoamParticle(ClientLevel level, double x, double y, double z,
                                 double vx, double vy, double vz) {
        super(level, x, y, z);
        this.f_107215_ = vx;
        this.f_107216_ = vy;
        this.f_107217_ = vz;
        this.f_107226_ = 0.0F;
        this.f_172258_ = 0.92F;
        this.f_107219_ = false;
        this.f_107225_ = 24 + this.f_107223_.m_188503_(16);
        this.f_107663_ = 0.9F + this.f_107223_.m_188501_() * 0.6F;
        this.f_107227_ = 1.0F;
        this.f_107228_ = 1.0F;
        this.f_107229_ = 1.0F;
        this.f_107230_ = baseAlpha;
    }

    public StreamFoamParticle(ClientLevel level, double x, double y, double z,
                              double vx, double vy, double vz,
                              float scale, boolean solid, SpriteSet sprites) {
        this(level, x, y, z, vx, vy, vz);
        this.m_108335_(sprites);
        // This scales the random size, e.g. a base of 0.9–1.5 with scale 2 gives 1.8–3.0.
        this.f_107663_ *= scale;
        this.baseAlpha = solid ? 0.85F : 0.4F;
        this.f_107230_ = baseAlpha;
    }

    @Override
    public void m_5989_() {
        // Movement and aging run first, so the fade below uses the age after this tick.
        super.m_5989_();
        int fadeStart = this.f_107225_ * 2 / 3;
        if (this.f_107224_ > fadeStart) {
            // For a lifetime of 30, the fade starts at age 20. At age 25 the alpha is half of
            // baseAlpha.
            this.f_107230_ = baseAlpha * Math.max(0.0F,
                    1.0F - (float) (this.f_107224_ - fadeStart) / (float) (this.f_107225_ - fadeStart));
        }
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        public Provider(SpriteSet sprites) { this.sprites = sprites; }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level,
                                double x, double y, double z,
                                double vx, double vy, double vz) {
            StreamFoamParticle p = new StreamFoamParticle(level, x, y, z, vx, vy, vz);
            p.m_108335_(sprites);
            return p;
        }
    }
}
