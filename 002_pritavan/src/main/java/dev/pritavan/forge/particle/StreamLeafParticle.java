package dev.pritavan.forge.particle;

import dev.pritavan.forge.StreamsConfigForge;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FluidState;

/**
 * A leaf that drifts on the current, settles onto the water and floats there.
 *
 * <p>Mirrors {@link StreamBubbleParticle} with three differences: a tint from the local
 * foliage colour, a longer lifetime (~3–6s) so a leaf drifts downstream a while before
 * vanishing, and a slow ease toward a point just above the surface instead of a snap.
 */
public class StreamLeafParticle extends TextureSheetParticle {

    private static final double FALL_ACCEL = 0.045D;

    private final boolean pathed;
    private final BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();

    protected StreamLeafParticle(ClientLevel level, double x, double y, double z,
                                 double vx, double vy, double vz) {
        super(level, x, y, z);
        // This is the same streamBubbles setting the bubble reads, so leaves only follow the
        // current when bubbles do.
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
        this.lifetime = 60 + this.random.nextInt(60);
        this.quadSize = 0.2F + this.random.nextFloat() * 0.1F;
        // Sample foliage colour at the spawn point so leaves match the local biome.
        int fc = BiomeColors.getAverageFoliageColor(level, BlockPos.containing(x, y, z));
        // Only the low 24 bits are used, as RGB. For example, 0x80FF00 gives 0.50, 1.0, 0.0.
        this.rCol = ((fc >>> 16) & 0xFF) / 255.0F;
        this.gCol = ((fc >>>  8) & 0xFF) / 255.0F;
        this.bCol = ((fc      ) & 0xFF) / 255.0F;
    }

    @Override
    public void tick() {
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
            if (!Double.isNaN(surfaceY) && this.y <= surfaceY + 0.08D) {
                // On (or just below) the surface: ease toward a point just above it so
                // leaves ride the top of the water instead of submerging.
                ydelta = (surfaceY + 0.12D - this.y) * 0.05D;
                this.yd = 0.0D;
            } else {
                this.yd -= FALL_ACCEL;
                ydelta = this.yd;
            }
            this.move(this.xd, ydelta, this.zd);
            this.xd *= 0.99D;
            this.zd *= 0.99D;
        }

        int fadeStart = this.lifetime * 2 / 3;
        if (this.age > fadeStart) {
            // Unlike the bubble, the fade scales from 1.0, not from a lower base alpha.
            this.alpha = Math.max(0.0F,
                    1.0F - (float) (this.age - fadeStart) / (float) (this.lifetime - fadeStart));
        }
    }

    private double waterSurfaceNear(double x, double y, double z) {
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        // The probe matches the bubble's: topY and three blocks below, first fluid wins, NaN if
        // none.
        int topY = Mth.floor(y + 0.1D);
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

    @Override
    public ParticleRenderType getRenderType() {
        // This uses the translucent render type so the alpha fade in tick() shows.
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        public Provider(SpriteSet sprites) { this.sprites = sprites; }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                double x, double y, double z,
                                double vx, double vy, double vz, net.minecraft.util.RandomSource random) {
            StreamLeafParticle p = new StreamLeafParticle(level, x, y, z, vx, vy, vz);
            p.pickSprite(sprites);
            return p;
        }
    }
}
