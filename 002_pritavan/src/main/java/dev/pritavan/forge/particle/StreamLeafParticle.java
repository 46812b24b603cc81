package dev.pritavan.forge.particle;

import dev.pritavan.forge.StreamsConfigForge;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FluidState;

/**
 * A leaf that drifts on the current, settles onto the water and floats there.
 *
 * <p>Mirrors {@link StreamBubbleParticle} with three differences: a tint from the local
 * foliage colour, a longer lifetime (~3–6s) so a leaf drifts downstream a while before
 * vanishing, and a slow ease toward a point just above the surface instead of a snap.
 */
public class StreamLeafParticle extends TextureSheetParticle {

    private static final double FALL_ACCEL = 0.045D;

    private final boolean pathed;
    private final BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();

    protected StreamLeafParticle(ClientLevel level, double x, double y, double z,
                                 double vx, double vy, double vz) {
        super(level, x, y, z);
        // This is the same streamBubbles setting the bubble reads, so leaves only follow the
        // current when bubbles do.
        this.pathed = StreamsConfigForge.streamBubbles() >= 2;
        if (this.pathed) {
            this.f_107215_ = vx;
            this.f_107217_ = vz;
        } else {
            this.f_107215_ = 0.0D;
            this.f_107217_ = 0.0D;
        }
        this.f_107216_ = 0.0D;
        this.f_107226_ = 0.0F;
        this.f_172258_ = 1.0F;
        this.f_107219_ = false;
        this.f_107225_ = 60 + this.f_107223_.m_188503_(60);
        this.f_107663_ = 0.2F + this.f_107223_.m_188501_() * 0.1F;
        // Sample foliage colour at the spawn point so leaves match the local biome.
        int fc = BiomeColors.m_108804_(level, BlockPos.m_274561_(x, y, z));
        // Only the low 24 bits are used, as RGB. For example, 0x80FF00 gives 0.50, 1.0, 0.0.
        this.f_107227_ = ((fc >>> 16) & 0xFF) / 255.0F;
        this.f_107228_ = ((fc >>>  8) & 0xFF) / 255.0F;
        this.f_107229_ = ((fc      ) & 0xFF) / 255.0F;
    }

    @Override
    public void m_5989_() {
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;

        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
            return;
        }

        if (pathed) {
            double surfaceY = waterSurfaceNear(this.f_107212_, this.f_107213_, this.f_107214_);
            double ydelta;
            if (!Double.isNaN(surfaceY) && this.f_107213_ <= surfaceY + 0.08D) {
                // On (or just below) the surface: ease toward a point just above it so
                // leaves ride the top of the water instead of submerging.
                ydelta = (surfaceY + 0.12D - this.f_107213_) * 0.05D;
                this.f_107216_ = 0.0D;
            } else {
                this.f_107216_ -= FALL_ACCEL;
                ydelta = this.f_107216_;
            }
            this.m_6257_(this.f_107215_, ydelta, this.f_107217_);
            this.f_107215_ *= 0.99D;
            this.f_107217_ *= 0.99D;
        }

        int fadeStart = this.f_107225_ * 2 / 3;
        if (this.f_107224_ > fadeStart) {
            // Unlike the bubble, the fade scales from 1.0, not from a lower base alpha.
            this.f_107230_ = Math.max(0.0F,
                    1.0F - (float) (this.f_107224_ - fadeStart) / (float) (this.f_107225_ - fadeStart));
        }
    }

    private double waterSurfaceNear(double x, double y, double z) {
        int bx = Mth.m_14107_(x);
        int bz = Mth.m_14107_(z);
        // The probe matches the bubble's: topY and three blocks below, first fluid wins, NaN if
        // none.
        int topY = Mth.m_14107_(y + 0.1D);
        for (int dy = 0; dy <= 3; dy++) {
            int by = topY - dy;
            scan.m_122178_(bx, by, bz);
            FluidState fs = f_107208_.m_6425_(scan);
            if (!fs.m_76178_()) {
                return by + fs.m_76155_(f_107208_, scan);
            }
        }
        return Double.NaN;
    }

    @Override
    public ParticleRenderType m_7556_() {
        // This uses a different render type from the bubble and foam particles.
        return ParticleRenderType.f_107430_;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        public Provider(SpriteSet sprites) { this.sprites = sprites; }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level,
                                double x, double y, double z,
                                double vx, double vy, double vz) {
            StreamLeafParticle p = new StreamLeafParticle(level, x, y, z, vx, vy, vz);
            p.m_108335_(sprites);
            return p;
        }
    }
}
