package dev.pritavan.neoforge.particle;

import dev.pritavan.neoforge.StreamsConfigNeo;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.material.FluidState;

/**
 * A bubble in a stream. With bubble mode 2 or higher it carries its spawn velocity and rides the
 * water surface; otherwise it stays in place. Fades out over the last third of its life.
 */
public class StreamBubbleParticle extends SingleQuadParticle {

    private static final double FALL_ACCEL = 0.045; // blocks/tick^2 while above the water

    // set when bubble mode is 2 or higher
    private final boolean pathed;
    /**
     * One mutable position is reused for every surface scan, so ticking allocates no positions.
     */
    private final BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();

    protected StreamBubbleParticle(ClientLevel level, double x, double y, double z,
                                   double vx, double vy, double vz, SpriteSet sprites) {
        super(level, x, y, z, sprites.first());
        // The mode is read once at spawn. A config change only affects bubbles spawned afterwards.
        this.pathed = StreamsConfigNeo.streamBubbles() >= 2;
        // The spawn velocity is kept only when pathed.
        this.xd = pathed ? vx : 0.0;
        this.zd = pathed ? vz : 0.0;
        // Spawn vy is ignored. yd only holds the falling speed used in tick.
        this.yd = 0.0;
        this.gravity = 0.0f;
        this.friction = 1.0f;
        this.hasPhysics = false;
        // Lifetime is 24 to 47 ticks. The size ends up 50 to 100 percent of the default.
        this.lifetime = 24 + this.random.nextInt(24);
        this.quadSize *= 0.5f + this.random.nextFloat() * 0.5f;
        this.rCol = 0.82f;
        this.gCol = 0.90f;
        this.bCol = 1.0f;
        this.alpha = 0.75f;
    }

    @Override
    public void tick() {
        // tick does not call super.tick. It stores the previous position, ages the particle and
        // applies drag itself, so gravity and friction set above go unused.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        // age is compared before it is incremented, so the particle is removed on the tick where
        // age reaches lifetime.
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }
        if (pathed) {
            // snap to just above the water surface; fall while no water is found below
            double surfaceY = waterSurfaceNear(this.x, this.y, this.z);
            double ydelta;
            // Anything up to 0.08 above the surface counts as on the water, including a bubble
            // below it, and snaps to 0.06 above the surface. Above that band, or with no fluid
            // found, the fall speeds up by 0.045 each tick: 0.045, 0.09, 0.135, dropping 0.27
            // blocks in three ticks.
            if (!Double.isNaN(surfaceY) && this.y <= surfaceY + 0.08) {
                ydelta = surfaceY + 0.06 - this.y;
                this.yd = 0.0;
            } else {
                this.yd -= FALL_ACCEL;
                ydelta = this.yd;
            }
            this.move(this.xd, ydelta, this.zd);
            // Horizontal drift loses 1 percent per tick, leaving about 37 percent after 100 ticks.
            this.xd *= 0.99;
            this.zd *= 0.99;
        }
        // Fading starts at two thirds of the lifetime. With lifetime 30 it starts at age 20, and
        // at age 25 alpha is 0.75 × 0.5 = 0.375. Unpathed bubbles fade too.
        int fadeStart = this.lifetime * 2 / 3;
        if (this.age > fadeStart) {
            this.alpha = 0.75f * Math.max(0.0f, 1.0f - (float) (this.age - fadeStart) / (this.lifetime - fadeStart));
        }
    }

    // Scans down up to 3 blocks from the particle for a fluid and returns the top of its surface,
    // or NaN if there is none.
    private double waterSurfaceNear(double x, double y, double z) {
        int bx = net.minecraft.util.Mth.floor(x);
        int bz = net.minecraft.util.Mth.floor(z);
        // Four blocks are checked, from the one holding y + 0.10 downward, so a bubble at 63.95
        // starts at block 64. The first non-empty fluid of any kind wins.
        int topY = net.minecraft.util.Mth.floor(y + 0.10);
        for (int dy = 0; dy <= 3; dy++) {
            int by = topY - dy;
            scan.set(bx, by, bz);
            FluidState fs = this.level.getFluidState(scan);
            // The result is the block's bottom plus the fluid's height within it.
            if (!fs.isEmpty()) return by + fs.getHeight(this.level, scan);
        }
        return Double.NaN;
    }

    @Override
    protected net.minecraft.client.particle.SingleQuadParticle.Layer getLayer() {
        return Layer.TRANSLUCENT;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        public Provider(SpriteSet sprites) { this.sprites = sprites; }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z, double vx, double vy, double vz,
                                       RandomSource random) {
            return new StreamBubbleParticle(level, x, y, z, vx, vy, vz, this.sprites);
        }
    }
}
