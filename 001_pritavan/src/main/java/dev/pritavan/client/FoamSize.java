package dev.pritavan.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.world.level.Level;

/**
 * Sizes the waterfall-base foam burst: a scale roll, with taller falls growing the burst over a few blocks, and places
 * resized splash particles.
 */
public final class FoamSize {
  /**
   * The smallest burst scale, used for a zero roll or a fall of one block or less.
   */
  private static final float SMALLEST = 0.75f;
  private static final float GROWTH_PER_BLOCK = 0.12f;
  private static final int GROWTH_BLOCKS = 8;

  private FoamSize() {}

  /**
   * The scale for a foam burst: the squared roll times the fall height past the first block (capped at
   * {@code GROWTH_BLOCKS}) grows the splash above the smallest size.
   */
  public static float of(final float roll, final int fallHeight) {
    // Clamps the growth blocks to 0..8, so any fall of nine or more blocks grows no further.
    final int past = Math.max(0, Math.min(GROWTH_BLOCKS, fallHeight - 1));
    // Roll 0.5 at height 5 gives 0.75 * (1 + 0.25 * 0.12 * 4) = 0.84; the largest is 0.75 * 1.96 =
    // 1.47.
    return SMALLEST * (1.0f + roll * roll * GROWTH_PER_BLOCK * past);
  }

  /** A foam splash of the sized look, gated by the particle setting and view distance. */
  public static void place(
      final Level level,
      final ParticleOptions particle,
      final double x,
      final double y,
      final double z,
      final double vx,
      final double vy,
      final double vz,
      final float size,
      final boolean far) {
    try {
      final Minecraft mc = Minecraft.getInstance();
      if (mc.player == null || mc.level != level) {
        return;
      }
      // Ordinal 0 shows all particles, 1 decreased; 2 and above show none, and decreased drops one
      // burst in three.
      final int video = mc.options.particles().get().ordinal();
      if (video >= 2 || (video == 1 && level.getRandom().nextInt(3) == 0)) {
        return;
      }
      // Far splashes skip the near-player distance gate.
      if (!far && mc.player.distanceToSqr(x, y, z) > 1024.0D) {
        return;
      }
      final Particle made = mc.particleEngine.createParticle(particle, x, y, z, vx, vy, vz);
      if (made != null) {
        made.scale(size);
      }
    } catch (final RuntimeException ignored) {
      // On any failure, fall back to a plain particle at default size.
      level.addParticle(particle, x, y, z, vx, vy, vz);
    }
  }
}
