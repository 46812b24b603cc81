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
 * A small air bubble that drifts on the current and rides the water surface.
 *
 * <p>With {@code streamBubbles >= 2} the bubble keeps its spawn velocity horizontally and,
 * each tick, {@link #waterSurfaceNear(double, double, double)} probes downward for a
 * {@link FluidState}: near the surface the bubble is held just above it, otherwise it falls.
 */
public class StreamBubbleParticle extends TextureSheetParticle {

    /** Downward acceleration per tick while not held at the water surface. */
    private static final double FALL_ACCEL = 0.045D;

    /** True only with {@code streamBubbles >= 2}: the bubble moves with the current. */
    private final boolean pathed;
    /**
     * One position per particle, reused by every probe so no position is allocated per tick.
     */
    private final BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();

    protected StreamBubbleParticle(ClientLevel level, double x, double y, double z,
                                   double vx, double vy, double vz) {
        super(level, x, y, z);
        // The setting is read once at spawn. Changing it later does not affect particles already
        // alive.
        this.pathed = StreamsConfigForge.streamBubbles() >= 2;
        if (this.pathed) {
            this.f_107215_ = vx;
            this.f_107217_ = vz;
        } else {
            this.f_107215_ = 0.0D;
            this.f_107217_ = 0.0D;
        }
        this.f_107216_ = 0.0D; // starts at rest vertically
        this.f_107226_ = 0.0F;
        this.f_172258_ = 1.0F;
        this.f_107219_ = false; // ignore block collisions
        this.f_107225_ = 24 + this.f_107223_.m_188503_(24);
        this.f_107663_ *= 0.5F + this.f_107223_.m_188501_() * 0.5F;
        this.f_107227_ = 0.82F;
        this.f_107228_ = 0.9F;
        this.f_107229_ = 1.0F;
        this.f_107230_ = 0.75F;
    }

    @Override
    public void m_5989_() {
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;

        // The age is compared before it increments, so the particle is removed on the tick its age
        // reaches f_107225_.
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
            return;
        }

        if (pathed) {
            // Near or below the water surface: hold the bubble just above it.
            // Otherwise fall with accumulating speed.
            double surfaceY = waterSurfaceNear(this.f_107212_, this.f_107213_, this.f_107214_);
            double ydelta;
            // The snap target (0.06 above the surface) lies inside the 0.08 hold band, so a held
            // bubble stays held. For example, with the surface at 63.9 and the bubble at 63.5,
            // ydelta is 0.46 and the bubble lands at 63.96.
            if (!Double.isNaN(surfaceY) && this.f_107213_ <= surfaceY + 0.08D) {
                ydelta = (surfaceY + 0.06D) - this.f_107213_;
                this.f_107216_ = 0.0D; // reset vertical velocity — the snap overrides
            } else {
                // Speed keeps building while the bubble is away from water: after three ticks it
                // drops 0.135 per tick.
                this.f_107216_ -= FALL_ACCEL;
                ydelta = this.f_107216_;
            }
            this.m_6257_(this.f_107215_, ydelta, this.f_107217_);
            // Horizontal drag.
            this.f_107215_ *= 0.99D;
            this.f_107217_ *= 0.99D;
        }

        // Fade out during the last third of life.
        int fadeStart = this.f_107225_ * 2 / 3;
        if (this.f_107224_ > fadeStart) {
            this.f_107230_ = 0.75F * Math.max(0.0F,
                    1.0F - (float) (this.f_107224_ - fadeStart) / (float) (this.f_107225_ - fadeStart));
        }
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    /** Return the surface Y of the first fluid within 3 blocks below {@code y}, or NaN. */
    private double waterSurfaceNear(double x, double y, double z) {
        int bx = Mth.m_14107_(x);
        int bz = Mth.m_14107_(z);
        // The 0.1 offset starts the probe one block higher once y is within 0.1 of the next block,
        // e.g. y = 63.95 starts at 64.
        int topY = Mth.m_14107_(y + 0.1D);
        // This checks four blocks: topY and the three below it.
        for (int dy = 0; dy <= 3; dy++) {
            int by = topY - dy;
            scan.m_122178_(bx, by, bz);
            FluidState fs = f_107208_.m_6425_(scan);
            if (!fs.m_76178_()) {
                // The first non-empty fluid from the top wins. Fluid further down is never read.
                return by + fs.m_76155_(f_107208_, scan);
            }
        }
        // NaN means no fluid was found in the probe, and the caller treats it as free fall.
        return Double.NaN;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        public Provider(SpriteSet sprites) { this.sprites = sprites; }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level,
                                double x, double y, double z,
                                double vx, double vy, double vz) {
            // vy is not passed on to the particle, since the constructor starts every bubble at
            // rest vertically.
            StreamBubbleParticle p = new StreamBubbleParticle(level, x, y, z, vx, vy, vz);
            p.m_108335_(sprites);
            return p;
        }
    }
}
