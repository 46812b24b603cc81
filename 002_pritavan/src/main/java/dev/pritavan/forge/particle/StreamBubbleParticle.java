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
            this.xd = vx;
            this.zd = vz;
        } else {
            this.xd = 0.0D;
            this.zd = 0.0D;
        }
        this.yd = 0.0D; // starts at rest vertically
        this.gravity = 0.0F;
        this.friction = 1.0F;
        this.hasPhysics = false; // ignore block collisions
        this.lifetime = 24 + this.random.nextInt(24);
        this.quadSize *= 0.5F + this.random.nextFloat() * 0.5F;
        this.rCol = 0.82F;
        this.gCol = 0.9F;
        this.bCol = 1.0F;
        this.alpha = 0.75F;
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;

        // The age is compared before it increments, so the particle is removed on the tick its age
        // reaches lifetime.
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }

        if (pathed) {
            // Near or below the water surface: hold the bubble just above it.
            // Otherwise fall with accumulating speed.
            double surfaceY = waterSurfaceNear(this.x, this.y, this.z);
            double ydelta;
            // The snap target (0.06 above the surface) lies inside the 0.08 hold band, so a held
            // bubble stays held. For example, with the surface at 63.9 and the bubble at 63.5,
            // ydelta is 0.46 and the bubble lands at 63.96.
            if (!Double.isNaN(surfaceY) && this.y <= surfaceY + 0.08D) {
                ydelta = (surfaceY + 0.06D) - this.y;
                this.yd = 0.0D; // reset vertical velocity — the snap overrides
            } else {
                // Speed keeps building while the bubble is away from water: after three ticks it
                // drops 0.135 per tick.
                this.yd -= FALL_ACCEL;
                ydelta = this.yd;
            }
            this.move(this.xd, ydelta, this.zd);
            // Horizontal drag.
            this.xd *= 0.99D;
            this.zd *= 0.99D;
        }

        // Fade out during the last third of life.
        int fadeStart = this.lifetime * 2 / 3;
        if (this.age > fadeStart) {
            this.alpha = 0.75F * Math.max(0.0F,
                    1.0F - (float) (this.age - fadeStart) / (float) (this.lifetime - fadeStart));
        }
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    /** Return the surface Y of the first fluid within 3 blocks below {@code y}, or NaN. */
    private double waterSurfaceNear(double x, double y, double z) {
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        // The 0.1 offset starts the probe one block higher once y is within 0.1 of the next block,
        // e.g. y = 63.95 starts at 64.
        int topY = Mth.floor(y + 0.1D);
        // This checks four blocks: topY and the three below it.
        for (int dy = 0; dy <= 3; dy++) {
            int by = topY - dy;
            scan.set(bx, by, bz);
            FluidState fs = level.getFluidState(scan);
            if (!fs.isEmpty()) {
                // The first non-empty fluid from the top wins. Fluid further down is never read.
                return by + fs.getHeight(level, scan);
            }
        }
        // NaN means no fluid was found in the probe, and the caller treats it as free fall.
        return Double.NaN;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        public Provider(SpriteSet sprites) { this.sprites = sprites; }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                double x, double y, double z,
                                double vx, double vy, double vz, net.minecraft.util.RandomSource random) {
            // vy is not passed on to the particle, since the constructor starts every bubble at
            // rest vertically.
            StreamBubbleParticle p = new StreamBubbleParticle(level, x, y, z, vx, vy, vz);
            p.pickSprite(sprites);
            return p;
        }
    }
}
