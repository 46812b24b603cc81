package dev.pritavan.client;

import dev.pritavan.Constants;
import dev.pritavan.flow.FlowTrace;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Autonomous flight for the client harness, enabled with {@code -Dstreamsreflowing.harness=fly}. The pilot waits
 * {@code SETTLE_TICKS} in-world, climbs to cruise height, then cruises in +x, logging progress periodically.
 */
public final class HarnessPilot {
  private static final boolean TINT = "tint".equals(System.getProperty("pritavan.harness"));
  private static final boolean ON = "fly".equals(System.getProperty("pritavan.harness"));
  // Blocks per second, converted to blocks per tick.
  private static final double SPEED = Integer.getInteger("pritavan.harnessspeed", 13) / 20.0D;
  private static final int SETTLE_TICKS = 200;
  private static final int REPORT_TICKS = 100;
  private static int ticksInWorld;
  /**
   * NaN marks the pilot as not yet airborne; it is set once per world entry.
   */
  private static double cruiseY = Double.NaN;
  /**
   * Never reset on leaving a world, so stall counts carry over between worlds.
   */
  private static int wallTicks;
  private static boolean inWorldLogged;

  private HarnessPilot() {}

  /**
   * Whether any harness mode is enabled.
   */
  public static boolean active() {
    return ON || TINT;
  }

  /**
   * Advance the pilot one tick, no-op without the flight flag; outside a world the pilot state resets.
   */
  public static void tick(final Minecraft mc) {
    if (!ON) {
      return;
    }
    final LocalPlayer player = mc.player;
    if (player == null || mc.level == null) {
      ticksInWorld = 0;
      cruiseY = Double.NaN;
      inWorldLogged = false;
      return;
    }
    ++ticksInWorld;
    if (ticksInWorld < SETTLE_TICKS) {
      return;
    }
    if (Double.isNaN(cruiseY)) {
      // Take off: engage flight if allowed and fix the cruise height.
      if (player.getAbilities().mayfly && !player.getAbilities().flying) {
        player.getAbilities().flying = true;
        player.onUpdateAbilities();
      }
      // The default climb of 135 blocks at 0.375 per tick takes 360 ticks, about 18 seconds.
      cruiseY = player.getY() + Integer.getInteger("pritavan.harnessclimb", 135);
      Constants.LOG.info("[SR-HARNESS] takeoff at x={} z={} cruiseY={}", (int) player.getX(), (int) player.getZ(), (int) cruiseY);
    }
    // Climb gradually rather than teleporting to cruise height.
    if (player.getY() < cruiseY) {
      player.setPos(player.getX(), Math.min(cruiseY, player.getY() + 0.375D), player.getZ());
    } else if (mc.level.hasChunk((((int) Math.floor(player.getX() + SPEED)) >> 4) + 1, ((int) Math.floor(player.getZ())) >> 4)) {
      player.setPos(player.getX() + SPEED, cruiseY, player.getZ());
    } else {
      // The chunk ahead is not loaded yet: hold position and count the stall.
      ++wallTicks;
    }
    // Zeroing motion and fall distance keeps vanilla physics from moving or hurting the scripted
    // player.
    player.setDeltaMovement(0.0D, 0.0D, 0.0D);
    player.fallDistance = 0.0F;
    if (ticksInWorld % REPORT_TICKS == 0) {
      // Time is in seconds since settling; the wall figure converts stalled ticks to seconds.
      Constants.LOG.info("[SR-HARNESS] t={} x={} carves={} stalls={} wall={}", (ticksInWorld - SETTLE_TICKS) / 20, (int) player.getX(), FlowTrace.carvedChunks.get(), FlowTrace.harnessStalls.get(), wallTicks / 20);
    }
  }
}
