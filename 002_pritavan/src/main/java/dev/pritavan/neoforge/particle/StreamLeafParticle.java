package dev.pritavan.neoforge.particle;

import dev.pritavan.neoforge.StreamsConfigNeo;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.material.FluidState;

/**
 * A floating leaf tinted with the biome foliage color. With bubble mode 2 or higher it carries
 * its spawn velocity and rides the water surface; otherwise it stays in place. Fades out over
 * the last third of its life.
 */
public class StreamLeafParticle extends SingleQuadParticle {

    private static final double FALL_ACCEL = 0.045; // blocks/tick^2, same as the bubble

    // set when bubble mode is 2 or higher
    private final boolean pathed;
    private final BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();

    protected StreamLeafParticle(ClientLevel level, double x, double y, double z,
                                 double vx, double vy, double vz, SpriteSet sprites) {
        super(level, x, y, z, sprites.first());
        // Read once at spawn, like the bubble. Spawn vy is ignored.
        this.pathed = StreamsConfigNeo.streamBubbles() >= 2;
        this.xd = pathed ? vx : 0.0;
        this.zd = pathed ? vz : 0.0;
        this.yd = 0.0;
        this.gravity = 0.0f;
        this.friction = 1.0f;
        this.hasPhysics = false;
        // Lifetime is 60 to 119 ticks, and the size is 0.20 to 0.30.
        this.lifetime = 60 + this.random.nextInt(60);
        this.quadSize = 0.20f + this.random.nextFloat() * 0.10f;
        // Tinted with the biome foliage color.
        int fc = BiomeColors.getAverageFoliageColor(level, BlockPos.containing(x, y, z));
        // The color is 0xRRGGBB, and each byte becomes a 0 to 1 channel. Alpha keeps the
        // superclass default.
        this.rCol = ((fc >> 16) & 0xFF) / 255.0f;
        this.gCol = ((fc >> 8) & 0xFF) / 255.0f;
        this.bCol = (fc & 0xFF) / 255.0f;
    }

    @Override
    public void tick() {
        // As with the bubble, this replaces super.tick entirely.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }
        if (pathed) {
            double surfaceY = waterSurfaceNear(this.x, this.y, this.z);
            double ydelta;
            if (!Double.isNaN(surfaceY) && this.y <= surfaceY + 0.08) {
                // ease towards a point just above the waterline
                ydelta = (surfaceY + 0.12 - this.y) * 0.05;
                // Resetting yd makes each fall start from rest.
                this.yd = 0.0;
            } else {
                this.yd -= FALL_ACCEL;
                ydelta = this.yd;
            }
            this.move(this.xd, ydelta, this.zd);
            this.xd *= 0.99;
            this.zd *= 0.99;
        }
        int fadeStart = this.lifetime * 2 / 3;
        if (this.age > fadeStart) {
            // The fade starts from full alpha, not from a stored base.
            this.alpha = Math.max(0.0f, 1.0f - (float) (this.age - fadeStart) / (this.lifetime - fadeStart));
        }
    }

    // the nearest fluid surface within the column at XZ, same scan as StreamBubbleParticle
    private double waterSurfaceNear(double x, double y, double z) {
        int bx = net.minecraft.util.Mth.floor(x);
        int bz = net.minecraft.util.Mth.floor(z);
        int topY = net.minecraft.util.Mth.floor(y + 0.10);
        for (int dy = 0; dy <= 3; dy++) {
            int by = topY - dy;
            scan.set(bx, by, bz);
            FluidState fs = this.level.getFluidState(scan);
            if (!fs.isEmpty()) return by + fs.getHeight(this.level, scan);
        }
        return Double.NaN;
    }

    /**
     * Tilts the quad to lie almost flat instead of facing the camera.
     */
    @Override
    public net.minecraft.client.particle.SingleQuadParticle.FacingCameraMode getFacingCameraMode() {
        // -1.4807963 radians is about 5 degrees short of a quarter turn about X.
        return (quaternion, camera, partialTicks) -> quaternion.rotationX(-1.4807963f);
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
            return new StreamLeafParticle(level, x, y, z, vx, vy, vz, this.sprites);
        }
    }
}
