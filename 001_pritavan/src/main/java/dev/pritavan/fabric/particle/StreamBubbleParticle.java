package dev.pritavan.fabric.particle;

import dev.pritavan.config.StreamsSettings;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.material.FluidState;

/** Bubble particle: when path-following is on (streamBubbles >= 2) it drifts with its spawn velocity, falls until it reaches nearby water and then holds just above the surface. Fades out over the last third of its life. */
public class StreamBubbleParticle extends CachedLightParticle {

    /** Downward acceleration per tick while above the water. */
    private static final double FALL_ACCEL = 0.045;

    /** Whether the particle follows its spawn velocity. Otherwise it stays in place. */
    private final boolean pathed;

    /** Scratch for the per-tick surface scan. */
    private final BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();

    protected StreamBubbleParticle(ClientLevel level, double x, double y, double z,
                                   double vx, double vy, double vz, SpriteSet sprites) {
        super(level, x, y, z, sprites.first());
        // Read once at spawn; changing the setting does not alter live particles.
        this.pathed = StreamsSettings.streamBubbles() >= 2;
        if (pathed) {
            // Keep only the horizontal spawn velocity.
            this.xd = vx;
            this.zd = vz;
        } else {
            this.xd = 0.0; // no drift
            this.zd = 0.0;
        }
        // vy is ignored; tick() owns all vertical motion and never calls super.tick().
        this.yd = 0.0;   // vertical motion is handled in tick()
        this.gravity = 0.0F;
        this.friction = 1.0F;
        // move() applies the deltas without block collision.
        this.hasPhysics = false;

        // Lifetime is 24 to 47 ticks; quad size is then scaled by 0.5 to 1.0.
        this.lifetime = 24 + this.random.nextInt(24);
        this.quadSize *= 0.5F + this.random.nextFloat() * 0.5F;

        // Cool cyan-white tint (sprite provides the bubble shape).
        this.rCol = 0.82F;
        this.gCol = 0.9F;
        this.bCol = 1.0F;
        this.alpha = 0.75F;
    }

    @Override
    public void tick() {
        // Previous position, kept for render interpolation between ticks.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;

        // Tests before incrementing, so motion runs for exactly lifetime ticks and age reaches at
        // most lifetime below.
        if (this.age++ >= this.lifetime) {
            remove();
            return;
        }

        if (pathed) {
            // Fall until near the water surface, then hold just above it while drifting.
            double surfaceY = waterSurfaceNear(this.x, this.y, this.z);
            double ydelta;
            // NaN (no fluid within four blocks) keeps it falling. Once within 0.08 of the surface
            // it snaps to 0.06 above, which is inside the band, so it holds there.
            if (Double.isNaN(surfaceY) || this.y > surfaceY + 0.08) {
                // Fall speed accumulates: after three ticks it has dropped 0.045 + 0.09 + 0.135 =
                // 0.27 blocks.
                this.yd -= FALL_ACCEL;
                ydelta = this.yd;
            } else {
                ydelta = surfaceY + 0.06 - this.y;
                // Reset so a later fall, after drifting past the water's edge, starts from rest.
                this.yd = 0.0;
            }
            this.move(this.xd, ydelta, this.zd);
            // Drift decays 1% per tick; after 47 ticks about 62% of the spawn speed is left.
            this.xd *= 0.99;
            this.zd *= 0.99;
        }

        // Fade out in the last third of life.
        int fadeStart = this.lifetime * 2 / 3;
        if (this.age > fadeStart) {
            float t = (float) (this.age - fadeStart) / (float) (this.lifetime - fadeStart);
            this.alpha = 0.75F * Math.max(0.0F, 1.0F - t);
        }
    }

    /** Surface height of the first fluid found at or up to three blocks below the particle, or NaN if there is none. */
    private double waterSurfaceNear(double x, double y, double z) {
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        // Scan down from just above the particle.
        int topY = Mth.floor(y + 0.1);
        // Checks four blocks: topY down to topY - 3.
        for (int dy = 0; dy <= 3; dy++) {
            int by = topY - dy;
            scan.set(bx, by, bz);
            FluidState fs = level.getFluidState(scan);
            if (!fs.isEmpty()) {
                // Block y plus the fluid's fill height in that block.
                return by + fs.getHeight(level, scan);
            }
        }
        return Double.NaN;
    }

    @Override
    protected SingleQuadParticle.Layer getLayer() {
        return SingleQuadParticle.Layer.TRANSLUCENT;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z,
                                       double dx, double dy, double dz,
                                       RandomSource random) {
            return new StreamBubbleParticle(level, x, y, z, dx, dy, dz, this.sprites);
        }
    }
}
