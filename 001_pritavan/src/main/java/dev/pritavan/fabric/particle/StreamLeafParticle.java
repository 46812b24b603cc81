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

/** Leaf particle tinted with the local biome's foliage color. When path-following is on (streamBubbles >= 2) it drifts with its spawn velocity, falls until near water and then eases toward a height just above the surface. Fades out over the last third of its life. */
public class StreamLeafParticle extends CachedLightParticle {

    /** Downward acceleration per tick while above the water. */
    private static final double FALL_ACCEL = 0.045;

    /** Whether the particle follows its spawn velocity. Otherwise it stays in place. */
    private final boolean pathed;

    /** Scratch for the surface scan. */
    private final BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();

    protected StreamLeafParticle(ClientLevel level, double x, double y, double z,
                                 double vx, double vy, double vz, SpriteSet sprites) {
        super(level, x, y, z, sprites.first());
        // Uses the same streamBubbles setting as the bubble particle, read once at spawn.
        this.pathed = StreamsSettings.streamBubbles() >= 2;
        if (pathed) {
            this.xd = vx;
            this.zd = vz;
        } else {
            this.xd = 0.0; // no drift
            this.zd = 0.0;
        }
        // vy is ignored; tick() owns vertical motion and does not call super.tick().
        this.yd = 0.0;
        this.gravity = 0.0F;
        this.friction = 1.0F;
        this.hasPhysics = false;

        // Lifetime is 60 to 119 ticks, longer than bubbles or foam.
        this.lifetime = 60 + this.random.nextInt(60);
        // Small leaf quad.
        this.quadSize = 0.2F + this.random.nextFloat() * 0.1F;

        // Biome foliage tint.
        int foliage = net.minecraft.client.renderer.BiomeColors.getAverageFoliageColor(
                level, net.minecraft.core.BlockPos.containing(x, y, z));
        // Unpacks 0xRRGGBB into 0..1 channels. Example: 0x48B518 gives r = 72/255, about 0.28.
        // Alpha is left at its default.
        this.rCol = ((foliage >> 16) & 0xFF) / 255.0F;
        this.gCol = ((foliage >> 8) & 0xFF) / 255.0F;
        this.bCol = (foliage & 0xFF) / 255.0F;
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;

        // Tests before incrementing, so motion runs for exactly lifetime ticks.
        if (this.age++ >= this.lifetime) {
            remove();
            return;
        }

        if (pathed) {
            // Fall until near the water surface, then drift along it.
            double surfaceY = waterSurfaceNear(this.x, this.y, this.z);
            double ydelta;
            // Same 0.08 band as the bubble: NaN or higher than 0.08 above the surface means it
            // keeps falling.
            if (Double.isNaN(surfaceY) || this.y > surfaceY + 0.08) {
                this.yd -= FALL_ACCEL;
                ydelta = this.yd;
            } else {
                // Ease toward a height just above the surface.
                double target = surfaceY + 0.12;
                // Moves 5% of the gap each tick, so a leaf at the surface rises 0.006 on the first
                // tick. The 0.12 target sits above the 0.08 fall threshold, so a leaf eased past
                // 0.08 falls again and bobs between the two.
                ydelta = (target - this.y) * 0.05;
                this.yd = 0.0;
            }
            this.move(this.xd, ydelta, this.zd);
            this.xd *= 0.99;
            this.zd *= 0.99;
        }

        // Fade in the last third of life.
        int fadeStart = this.lifetime * 2 / 3;
        if (this.age > fadeStart) {
            float t = (float) (this.age - fadeStart) / (float) (this.lifetime - fadeStart);
            // Fades from full opacity. Example: lifetime 90 gives fadeStart 60, and at age 75
            // alpha is 0.5.
            this.alpha = Math.max(0.0F, 1.0F - t);
        }
    }

    /** Surface height of the first fluid found at or up to three blocks below the particle, or NaN if there is none. */
    private double waterSurfaceNear(double x, double y, double z) {
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        // Scans the particle's block column from just above it down three blocks, like the
        // bubble's scan.
        int topY = Mth.floor(y + 0.1);
        for (int dy = 0; dy <= 3; dy++) {
            int by = topY - dy;
            scan.set(bx, by, bz);
            FluidState fs = level.getFluidState(scan);
            if (!fs.isEmpty()) {
                return by + fs.getHeight(level, scan);
            }
        }
        return Double.NaN;
    }

    /**
     * The camera is ignored, so every leaf shares one orientation. rotationX takes radians, and
     * 1.4807963 is about 0.09 rad (5 degrees) short of a quarter turn.
     */
    @Override
    public SingleQuadParticle.FacingCameraMode getFacingCameraMode() {
        // Fixed orientation, nearly flat, independent of the camera.
        return (quaternion, camera, partialTicks) -> quaternion.rotationX(-1.4807963F);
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
            return new StreamLeafParticle(level, x, y, z, dx, dy, dz, this.sprites);
        }
    }
}
