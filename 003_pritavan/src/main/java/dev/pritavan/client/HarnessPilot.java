/*
 * Drives the local player each client tick through a fixed sequence. While no player or level
 * exists, it presses a confirm-screen button with one of three labels and resets its per-world
 * state. In a world, it waits SETTLE_TICKS, fixes a cruise height, climbs toward it, then advances
 * along X only while the chunk ahead is loaded. All state is static and every REPORT_TICKS it logs
 * progress alongside FlowTrace counters.
 */
package dev.pritavan.client;

import dev.pritavan.Constants;
import dev.pritavan.flow.FlowTrace;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.player.LocalPlayer;

/**
 * Single-player benchmark harness ({@code -Dstreamsreflowing.harness=fly}): confirms
 * the world-load prompts, takes off and flies forward at constant altitude.
 */
public final class HarnessPilot {
	private static final boolean ON = "fly".equals(System.getProperty("pritavan.harness"));
	/**
	 * Blocks per tick from a per-second setting: the default 13 gives 13 / 20.0 = 0.65.
	 */
	private static final double SPEED = Integer.getInteger("pritavan.harnessspeed", 13) / 20.0;

	private static int ticksInWorld;
	/**
	 * NaN means takeoff has not happened yet; it is set once and cleared whenever the player or
	 * level is gone.
	 */
	private static double cruiseY = Double.NaN;
	/**
	 * Not reset when leaving a world, so it accumulates across worlds; reports divide it by 20 to
	 * show seconds.
	 */
	private static int wallTicks;
	private static boolean inWorldLogged;

	private HarnessPilot() {
	}

	public static boolean active() {
		return ON;
	}

	/** Client tick: confirmation screen → world → takeoff → flight. */
	public static void tick(Minecraft mc) {
		if (!ON) {
			return;
		}
		LocalPlayer player = mc.f_91074_;
		if (player == null || mc.f_91073_ == null) {
			// Setup screens: auto-confirm world-load prompts.
			if (mc.f_91080_ instanceof ConfirmScreen cs) {
				for (GuiEventListener child : cs.m_6702_()) {
					if (child instanceof Button b) {
						String label = b.m_6035_().getString();
						if (label.equalsIgnoreCase("Proceed") || label.equalsIgnoreCase("Yes")
								|| label.equalsIgnoreCase("Create Backup and Load")) {
							Constants.LOG.info("[SR-HARNESS] auto-confirmed '{}'", label);
							b.m_5691_();
							break;
						}
					}
				}
			}
			ticksInWorld = 0;
			cruiseY = Double.NaN;
			inWorldLogged = false;
			return;
		}
		ticksInWorld++;
		if (!inWorldLogged && mc.f_91080_ == null) {
			inWorldLogged = true;
			Constants.LOG.info("[SR-HARNESS] in-world (drop-in screen closed)");
		}
		if (ticksInWorld < SETTLE_TICKS) {
			return; // settle: let terrain load in
		}
		if (Double.isNaN(cruiseY)) {
			// takeoff: flying mode on, climb by the configured height
			if (!player.m_150110_().f_35935_ && player.m_150110_().f_35936_) {
				player.m_150110_().f_35935_ = true;
				player.m_6885_();
			}
			// Cruise height is the current Y plus pritavan.harnessclimb, default 135, so Y 64
			// gives 199.
			cruiseY = player.m_20186_() + Integer.getInteger("pritavan.harnessclimb", 135);
			Constants.LOG.info("[SR-HARNESS] takeoff at x={} z={} cruiseY={}",
					(int) player.m_20185_(), (int) player.m_20189_(), (int) cruiseY);
		}
		if (player.m_20186_() < cruiseY) {
			// Rises at most 0.375 per tick without overshooting; climbing 135 takes 360 ticks.
			player.m_6034_(player.m_20185_(), Math.min(cruiseY, player.m_20186_() + 0.375), player.m_20189_());
		} else {
			// Move forward only into loaded chunks; otherwise hold position and count wall ticks.
			int forwardChunkX = (int) Math.floor(player.m_20185_() + SPEED) >> 4;
			int playerChunkZ = (int) Math.floor(player.m_20189_()) >> 4;
			// Tests the chunk one past the forward chunk, so flight halts a full chunk before
			// unloaded terrain.
			if (mc.f_91073_.m_7232_(forwardChunkX + 1, playerChunkZ)) {
				player.m_6034_(player.m_20185_() + SPEED, cruiseY, player.m_20189_());
			} else {
				wallTicks++;
			}
		}
		player.m_20334_(0, 0, 0);
		player.f_19789_ = 0;
		// Elapsed seconds count from the end of settling: ticksInWorld 300 reports t=5.
		if (ticksInWorld % REPORT_TICKS == 0) {
			Constants.LOG.info("[SR-HARNESS] t={} x={} carves={} stalls={} wall={}",
					(ticksInWorld - SETTLE_TICKS) / 20, (int) player.m_20185_(),
					FlowTrace.carvedChunks.get(), FlowTrace.harnessStalls.get(), wallTicks / 20);
		}
	}

	private static final int SETTLE_TICKS = 200;
	private static final int REPORT_TICKS = 100;
}
