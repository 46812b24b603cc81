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

/**
 * A foam bubble lying almost flat on the water. At {@code streamBubbles >= 2} it follows the current
 * along the water surface; otherwise it stays where it spawned. It fades out over the last third of
 * its life.
 */
public class StreamStickParticle extends CachedLightParticle {

    private static final double FALL_ACCEL = 0.045; // blocks/tick^2 while above the water surface
    private final boolean pathed;
    private final BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();

    protected StreamStickParticle(ClientLevel level, double x, double y, double z,
                                  double vx, double vy, double vz, SpriteSet sprites) {
        super(level, x, y, z, sprites.first());
        // The setting is read once, at spawn, so changing it later does not affect bubbles already
        // alive.
        this.pathed = StreamsSettings.streamBubbles() >= 2;
        if (this.pathed) {
            this.xd = vx;
            this.zd = vz;
        } else {
            this.xd = 0.0;
            this.zd = 0.0;
        }
        this.yd = 0.0;
        this.gravity = 0.0f; // we don't use gravity; tick directly moves in Y
        this.friction = 1.0f;
        this.hasPhysics = false;
        // Fade is handled in tick() over the last third of life.
        this.lifetime = 80 + this.random.nextInt(80);
        this.quadSize = 0.26f + this.random.nextFloat() * 0.12f;
    }

    @Override
    public void tick() {
        // This tick does not call super.tick(), so it sets the previous position, ages the bubble
        // and removes it itself. Base gravity and friction never apply.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        // Age is compared before it is incremented.
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }
        if (this.pathed) {
            // Follow the current (xd/zd). Above the water surface (or with no water below) fall at FALL_ACCEL;
            // otherwise ease toward just above the surface.
            double surfaceY = this.waterSurfaceNear(this.x, this.y, this.z);
            final double ydelta;
            // The NaN check must come first. A comparison with NaN is false, so without it the
            // bubble would ease toward NaN. The 0.08 margin stops it falling while it sits on the
            // surface.
            if (Double.isNaN(surfaceY) || this.y > surfaceY + 0.08) {
                // Fall speed builds up each tick above the water and resets to zero once the
                // bubble reaches the surface.
                this.yd -= FALL_ACCEL;
                ydelta = this.yd;
            } else {
                this.yd = 0.0;
                // Each tick closes 5% of the gap to a point 0.12 above the surface. For example, a
                // surface at 62.9 with the bubble at 62.9 moves it up 0.006.
                ydelta = (surfaceY + 0.12 - this.y) * 0.05;
            }
            this.move(this.xd, ydelta, this.zd);
            // Horizontal speed loses 1% per tick, so after 100 ticks about 37% is left.
            this.xd *= 0.99;
            this.zd *= 0.99;
        }

        // Hold full opacity for the first 2/3 of life, fade to invisible over the last 1/3.
        int fadeStart = this.lifetime * 2 / 3;
        if (this.age > fadeStart) {
            this.alpha = Math.max(0.0F, 1.0F - (float) (this.age - fadeStart) / (float) (this.lifetime - fadeStart));
        }
    }

    private double waterSurfaceNear(double x, double y, double z) {
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        // Search up to four blocks down from just above the bubble for fluid; return its surface height or NaN.
        int topY = Mth.floor(y + 0.10);
        for (int dy = 0; dy <= 3; dy++) {
            int by = topY - dy;
            // One mutable position is reused for every probe, and each call overwrites it.
            this.scan.set(bx, by, bz);
            FluidState fs = this.level.getFluidState(this.scan);
            if (!fs.isEmpty()) {
                // This returns the first fluid found from the top down: the block's y plus the
                // fluid's fill height in that block.
                return by + fs.getHeight(this.level, this.scan);
            }
        }
        return Double.NaN;
    }

    /** A fixed orientation regardless of the camera: tilted a little short of a quarter turn, so the quad
     *  lies almost flat on the water. */
    public SingleQuadParticle.FacingCameraMode getFacingCameraMode() {
        // The angle is 0.09 rad (about 5°) short of a quarter turn. The camera is ignored, so
        // every bubble has the same tilt.
        return (quaternion, camera, partialTicks) -> quaternion.rotationX(-1.4807963F);
    }

    protected SingleQuadParticle.Layer getLayer() {
        return SingleQuadParticle.Layer.TRANSLUCENT;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double vx, double vy, double vz, RandomSource random) {
            return new StreamStickParticle(level, x, y, z, vx, vy, vz, this.sprites);
        }
    }
}
