package dev.pritavan.forge.particle;

import dev.pritavan.forge.StreamsConfigForge;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FluidState;

/**
 * A bubble on a fluid. When the bubble setting is 2 or higher it rides its velocity and is
 * held just under the water surface, falling when there is no water below; otherwise it
 * hovers in place.
 */
public class StreamStickParticle extends TextureSheetParticle {
    // downward acceleration per tick while off the water
    private static final double FALL_ACCEL = 0.045D;

    /** True when riding the water surface; false when simply hovering. */
    private final boolean pathed;

    // reused cursor for the waterSurfaceNear scan
    private final BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();

    protected StreamStickParticle(ClientLevel level, double x, double y, double z,
                                  double vx, double vy, double vz) {
        super(level, x, y, z);
        // Read once per particle, so a later setting change affects only newly created bubbles.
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
        this.f_107225_ = 80 + f_107223_.m_188503_(80);
        this.f_107663_ = 0.26F + f_107223_.m_188501_() * 0.12F;
    }

    @Override
    public void m_5989_() {
        // This tick never calls the superclass tick, so that bookkeeping has to happen here.
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        // Post-increment, so the age is compared before this tick's increment.
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
            return;
        }

        if (this.pathed) {
            // sample the surface at the current position: with water at/below, ride just
            // under it; without, fall until water catches us again.
            double surface = this.waterSurfaceNear(this.f_107212_, this.f_107213_, this.f_107214_);
            double dy;
            // The isNaN test is needed because every comparison with NaN is false. Without it,
            // missing fluid would take the on-fluid branch and pass NaN to the move. Anything more
            // than 0.08 above the surface counts as off the fluid.
            if (Double.isNaN(surface) || this.f_107213_ > surface + 0.08D) {
                // off the fluid: keep the carried velocity and accumulate gravity.
                this.f_107216_ -= FALL_ACCEL;
                dy = this.f_107216_;
            } else {
                // on the fluid: ease towards a fixed height just under the surface.
                dy = (surface + 0.12D - this.f_107213_) * 0.05D;
                this.f_107216_ = 0.0D;
            }
            this.m_6257_(this.f_107215_, dy, this.f_107217_);
            // Shrinks by 1% per tick, to about 37% after 100 ticks.
            this.f_107215_ *= 0.99D;
            this.f_107217_ *= 0.99D;
        }

        // fade out only over the last third of the lifetime.
        int fadeStart = this.f_107225_ * 2 / 3;
        if (this.f_107224_ > fadeStart) {
            this.f_107230_ = Math.max(0, 1 - (this.f_107224_ - fadeStart) / (float) (this.f_107225_ - fadeStart));
        }
    }

    /**
     * Surface height of the first fluid found scanning down four blocks from just above
     * (x, y, z). Returns NaN if no fluid is present.
     */
    private double waterSurfaceNear(double x, double y, double z) {
        int bx = Mth.m_14107_(x);
        int bz = Mth.m_14107_(z);
        // The 0.1 lift makes a particle just under a block boundary sample the block above. The
        // loop covers topY down to topY - 3.
        int topY = Mth.m_14107_(y + 0.1D);
        for (int dy = 0; dy <= 3; dy++) {
            int by = topY - dy;
            this.scan.m_122178_(bx, by, bz);
            FluidState fs = this.f_107208_.m_6425_(this.scan);
            if (!fs.m_76178_()) {
                // Block base plus the fluid height inside it. The topmost fluid found wins.
                return by + fs.m_76155_(this.f_107208_, this.scan);
            }
        }
        return Double.NaN;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107430_;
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
            StreamStickParticle particle = new StreamStickParticle(level, x, y, z, vx, vy, vz);
            particle.m_108335_(sprites);
            return particle;
        }
    }
}
