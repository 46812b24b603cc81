package dev.pritavan.client;

import dev.pritavan.Constants;
import dev.pritavan.flow.FlowTrace;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Automation harness (dev-only): once the client has been in a world for a
 * settle period, the player takes off, climbs to cruise altitude and flies in
 * a straight line along +X, stalling whenever the chunk ahead is not loaded.
 * Every 100 ticks a progress line is logged with the current x, the carve and
 * stall counters and the seconds spent stalled.
 *
 * Enable with -Dstreamsreflowing.harness=fly
 * (optionally -Dstreamsreflowing.harnessspeed=<blocks/sec, default 13> and
 * -Dstreamsreflowing.harnessclimb=<blocks above takeoff, default 135>).
 * Inert unless armed.
 */
public final class HarnessPilot {
    /**
     * Only the exact value "fly" arms the harness; any other value or an absent property leaves
     * every tick a no-op.
     */
    private static final boolean ON = "fly".equals(System.getProperty("pritavan.harness"));
    /**
     * Converts blocks per second to blocks per tick at 20 ticks per second, so the default 13
     * moves 0.65 blocks each tick.
     */
    private static final double SPEED = Integer.getInteger("pritavan.harnessspeed", 13) / 20.0; // blocks/tick

    private static final int SETTLE_TICKS = 200; // 10s
    private static final int REPORT_TICKS = 100; // 5s
    private static int ticksInWorld;
    private static double cruiseY = Double.NaN;
    private static int wallTicks; // ticks stalled against an unloaded chunk ahead

    private static boolean inWorldLogged;

    private HarnessPilot() {}

    public static boolean active() { return ON; }

    public static void tick(Minecraft mc) {
        if (!ON) return;
        LocalPlayer player = mc.player;
        // Leaving the world resets state, so the next world gets a fresh settle period and a new
        // takeoff height.
        if (player == null || mc.level == null) {
            ticksInWorld = 0;
            cruiseY = Double.NaN;
            inWorldLogged = false;
            return;
        }
        ticksInWorld++;
        if (ticksInWorld < SETTLE_TICKS) return;

        if (Double.isNaN(cruiseY)) {
            if (player.getAbilities().mayfly && !player.getAbilities().flying) {
                player.getAbilities().flying = true;
                player.onUpdateAbilities();
            }
            // Cruise altitude is fixed once, relative to the height at takeoff.
            cruiseY = player.getY() + Integer.getInteger("pritavan.harnessclimb", 135);
            Constants.LOG.info("[SR-HARNESS] takeoff at x={} z={} cruiseY={}",
                (int) player.getX(), (int) player.getZ(), (int) cruiseY);
        }

        // Climb gradually to cruise altitude, then advance along +X while the next chunk is loaded.
        if (player.getY() < cruiseY) {
            // Climbs at most 0.375 blocks per tick and never overshoots cruiseY; the default climb
            // of 135 takes 360 ticks (18s).
            double nextY = Math.min(cruiseY, player.getY() + 0.375);
            player.setPos(player.getX(), nextY, player.getZ());
        } else if (mc.level.hasChunk((((int) Math.floor(player.getX() + SPEED)) >> 4) + 1, ((int) Math.floor(player.getZ())) >> 4)) {
            player.setPos(player.getX() + SPEED, cruiseY, player.getZ());
        } else {
            wallTicks++; // chunk ahead not loaded: stall
        }
        // Position is set directly, so velocity and accumulated fall are zeroed every tick to keep
        // movement and fall damage from applying.
        player.setDeltaMovement(0, 0, 0);
        player.fallDistance = 0;

        if (ticksInWorld % REPORT_TICKS == 0) {
            // t counts seconds since the settle period ended, so the first report shows t=0.
            Constants.LOG.info("[SR-HARNESS] t={} x={} carves={} stalls={} wall={}",
                (ticksInWorld - SETTLE_TICKS) / 20, (int) player.getX(),
                FlowTrace.carvedChunks.get(),
                FlowTrace.harnessStalls.get(),
                wallTicks / 20);
        }
    }
}
