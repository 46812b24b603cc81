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
            this.xd = vx;
            this.zd = vz;
        } else {
            this.xd = 0.0D;
            this.zd = 0.0D;
        }
        this.yd = 0.0D;
        this.gravity = 0.0F;
        this.friction = 1.0F;
        this.hasPhysics = false;
        this.lifetime = 80 + random.nextInt(80);
        this.quadSize = 0.26F + random.nextFloat() * 0.12F;
    }

    @Override
    public void tick() {
        // This tick never calls the superclass tick, so that bookkeeping has to happen here.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        // Post-increment, so the age is compared before this tick's increment.
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }

        if (this.pathed) {
            // sample the surface at the current position: with water at/below, ride just
            // under it; without, fall until water catches us again.
            double surface = this.waterSurfaceNear(this.x, this.y, this.z);
            double dy;
            // The isNaN test is needed because every comparison with NaN is false. Without it,
            // missing fluid would take the on-fluid branch and pass NaN to the move. Anything more
            // than 0.08 above the surface counts as off the fluid.
            if (Double.isNaN(surface) || this.y > surface + 0.08D) {
                // off the fluid: keep the carried velocity and accumulate gravity.
                this.yd -= FALL_ACCEL;
                dy = this.yd;
            } else {
                // on the fluid: ease towards a fixed height just under the surface.
                dy = (surface + 0.12D - this.y) * 0.05D;
                this.yd = 0.0D;
            }
            this.move(this.xd, dy, this.zd);
            // Shrinks by 1% per tick, to about 37% after 100 ticks.
            this.xd *= 0.99D;
            this.zd *= 0.99D;
        }

        // fade out only over the last third of the lifetime.
        int fadeStart = this.lifetime * 2 / 3;
        if (this.age > fadeStart) {
            this.alpha = Math.max(0, 1 - (this.age - fadeStart) / (float) (this.lifetime - fadeStart));
        }
    }

    /**
     * Surface height of the first fluid found scanning down four blocks from just above
     * (x, y, z). Returns NaN if no fluid is present.
     */
    private double waterSurfaceNear(double x, double y, double z) {
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        // The 0.1 lift makes a particle just under a block boundary sample the block above. The
        // loop covers topY down to topY - 3.
        int topY = Mth.floor(y + 0.1D);
        for (int dy = 0; dy <= 3; dy++) {
            int by = topY - dy;
            this.scan.set(bx, by, bz);
            FluidState fs = this.level.getFluidState(this.scan);
            if (!fs.isEmpty()) {
                // Block base plus the fluid height inside it. The topmost fluid found wins.
                return by + fs.getHeight(this.level, this.scan);
            }
        }
        return Double.NaN;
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
            StreamStickParticle particle = new StreamStickParticle(level, x, y, z, vx, vy, vz);
            particle.pickSprite(sprites);
            return particle;
        }
    }
}
