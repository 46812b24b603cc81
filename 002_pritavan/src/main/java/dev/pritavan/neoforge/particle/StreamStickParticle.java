/*
 * A floating stick particle with a lifetime of 80 to 159 ticks. It fades from full alpha over the
 * last third of its life and is drawn as a fixed, nearly flat quad. In pathed mode, each tick
 * scans down for a fluid surface. If the stick sits at or near that surface, it eases toward a
 * point just above it; otherwise it falls with growing speed. Its horizontal velocity decays a
 * little each tick. When not pathed, it never moves.
 */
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
 * A floating stick that behaves like {@link StreamLeafParticle}: with bubble mode 2 or higher it
 * carries its spawn velocity and rides the water surface; otherwise it stays in place.
 */
public class StreamStickParticle extends SingleQuadParticle {

    private static final double FALL_ACCEL = 0.045; // blocks/tick^2, same as the bubble

    // set when bubble mode is 2 or higher
    private final boolean pathed;
    /**
     * Reused for every block lookup during the surface scan.
     */
    private final BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();

    protected StreamStickParticle(ClientLevel level, double x, double y, double z,
                                  double vx, double vy, double vz, SpriteSet sprites) {
        super(level, x, y, z, sprites.first());
        // The config is read once at construction, so a change to it affects only sticks spawned
        // later.
        this.pathed = StreamsConfigNeo.streamBubbles() >= 2;
        this.xd = pathed ? vx : 0.0;
        this.zd = pathed ? vz : 0.0;
        this.yd = 0.0;
        this.gravity = 0.0f;
        this.friction = 1.0f;
        this.hasPhysics = false;
        this.lifetime = 80 + this.random.nextInt(80);
        this.quadSize = 0.26f + this.random.nextFloat() * 0.12f;
    }

    @Override
    public void tick() {
        // tick does not call super.tick, so saving the previous position, aging, removal and
        // movement all happen only here.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        // The post-increment compares the old age, so the stick is removed on the tick its age
        // reaches lifetime.
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }
        if (pathed) {
            double surfaceY = waterSurfaceNear(this.x, this.y, this.z);
            double ydelta;
            // A position up to 0.08 above the surface counts as floating. Each tick moves 5% of
            // the gap toward 0.12 above the surface; for example, at a surface of 63.9 with y
            // 63.9, the step is 0.006. yd is reset so a later fall starts from rest.
            if (!Double.isNaN(surfaceY) && this.y <= surfaceY + 0.08) {
                ydelta = (surfaceY + 0.12 - this.y) * 0.05;
                this.yd = 0.0;
            } else {
                // The fall speed accumulates: 0.045, 0.09, 0.135 blocks per tick on successive
                // airborne ticks.
                this.yd -= FALL_ACCEL;
                ydelta = this.yd;
            }
            this.move(this.xd, ydelta, this.zd);
            // The 0.99 decay leaves about 37% of the horizontal speed after 100 ticks.
            this.xd *= 0.99;
            this.zd *= 0.99;
        }
        // For example, with lifetime 90 fadeStart is 60, so at age 75 alpha is 0.5.
        int fadeStart = this.lifetime * 2 / 3;
        if (this.age > fadeStart) {
            this.alpha = Math.max(0.0f, 1.0f - (float) (this.age - fadeStart) / (this.lifetime - fadeStart));
        }
    }

    /**
     * Checks the block containing y + 0.10 and the three blocks below it, and returns the first
     * fluid's block Y plus its fluid height, or NaN if none of the four blocks holds fluid; for
     * example, y 64.95 starts at block 65.
     */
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
        // rotationX overwrites the quaternion, so the camera and partial ticks are ignored and the
        // tilt is the same from every view.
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
            // Ignores the random argument and uses the particle's own random source.
            return new StreamStickParticle(level, x, y, z, vx, vy, vz, this.sprites);
        }
    }
}
