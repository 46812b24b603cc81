package dev.pritavan.client;

import dev.pritavan.Constants;
import dev.pritavan.RainCount;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * RainScience self-diagnostic (AFK). Walks the test player through a schedule
 * of configurations while live-patching the shipped code's own globals, so
 * every number comes from the real shipped logic.
 *
 * <p>Everything here is gated behind the {@link #ON} flag.
 *
 * <p>Each cycle has 8 phases (PHASE_SECS each):
 * 0 CLEAR/partners-ON/uncapped, 1 RAIN/partners-ON/uncapped,
 * 2 RAIN/partners-ON/budgeted, 3 CLEAR/partners-ON/budgeted,
 * 4 RAIN/partners-ABSENT, 5 CLEAR/partners-ABSENT,
 * 6 RAIN/all-OURS-OFF, 7 CLEAR/all-OURS-OFF.
 */
public final class RainDiag {
    /** Mirrors RainCount's flag; when false, {@link #tick} does nothing. */
    public static final boolean ON = RainCount.ON;

    private RainDiag() {
    }

    private static final int PHASE_SECS = Integer.getInteger("pritavan.raindiag.phase", 30);
    private static final int SETTLE_SECS = Integer.getInteger("pritavan.raindiag.settle", 8);
    private static final int WARMUP_SECS = Integer.getInteger("pritavan.raindiag.warmup", 90);
    private static final int CYCLES = Integer.getInteger("pritavan.raindiag.cycles", 2);
    /** Measurement station as "x y z [yaw pitch]"; empty = stay where the player is. */
    private static final String TP_RIVER =
        System.getProperty("pritavan.raindiag.tp",
            "");
    /** Second station spec; read but not used by the schedule. */
    private static final String TP_AWAY = System.getProperty("pritavan.raindiag.tp2", "");
    /** Start the client profiler one second into this phase and stop it at the
     *  phase's end. -1 disables. */
    private static final int PROFILE_PHASE =
        Integer.getInteger("pritavan.raindiag.profilephase", -1);
    /** SURVEY mode: no schedule, just sit and report (position, fps, particle
     *  count, paused, foot count, tallest foot) every 5 s. */
    private static final boolean SURVEY = Boolean.getBoolean("pritavan.raindiag.survey");
    /** SEEK mode: minimum fall height to look for. Candidates on a grid around
     *  TP_RIVER are visited every SEEK_DWELL seconds until a fall at least this
     *  tall is seen; 0 disables. */
    private static final int SEEK_FALL =
        Integer.getInteger("pritavan.raindiag.seekfall", 0);
    private static final int SEEK_DWELL =
        Integer.getInteger("pritavan.raindiag.seekdwell", 10);
    private static final int SEEK_STEP =
        Integer.getInteger("pritavan.raindiag.seekstep", 96);
    private static final int SEEK_TRIES =
        Integer.getInteger("pritavan.raindiag.seektries", 12);
    /** Chosen station + number of candidates visited so far. */
    private static String station = "";
    private static int seekTries = 0;

    private static int stationTick = 0; // ticksInWorld when the current station was taken
    /** Ticks since the player entered the world; reset when the world is left. */
    private static int ticksInWorld = 0;
    private static int phase = -1;
    private static int phaseTick = 0;
    private static long fpsSum = 0;
    private static int fpsSamples = 0;
    private static int minFps = Integer.MAX_VALUE;
    private static int maxFps = 0;
    /** Whether the profiler was started by us for the current phase. */
    private static boolean profiling = false;

    private static final int PHASES = 8;

    public static void tick(Minecraft mc) {
        if (!ON) return;
        RainCount.render = Thread.currentThread();
        LocalPlayer p = mc.player;
        // Leaving the world zeroes the tick count and the phase, so on rejoin the warmup, the
        // setup commands and the schedule all run again from phase 0.
        if (p == null || mc.level == null) {
            ticksInWorld = 0;
            phase = -1;
            return;
        }
        ticksInWorld++;
        // The schedule below assumes a running game: dismiss any menu/pause.
        unpause(mc);
        int fps = fps(mc);
        if (fps > 0) {
            fpsSum += fps;
            fpsSamples++;
            minFps = Math.min(minFps, fps);
            maxFps = Math.max(maxFps, fps);
        }
        if (SURVEY) {
            // One line per 100 ticks, reset after, so each row is "the last 5 s".
            if (ticksInWorld % 100 == 0) {
                Constants.LOG.info("[SR-RC] survey t={}s pos={} {} {} fps={} live={} paused={} feet={} tallest={}@{}",
                    ticksInWorld / 20, (int) p.getX(), (int) p.getY(), (int) p.getZ(), fps,
                    particleCount(mc), mc.isPaused(), RainCount.footCount,
                    RainCount.bestFootHeight, show(RainCount.bestFoot));
                resetWindow();
            }
            return;
        }
        // Warmup: set the game rules once, then wait before measuring. In SEEK
        // mode the warmup lasts until a station is chosen and has settled there;
        // otherwise it is the fixed WARMUP_SECS.
        boolean warming = SEEK_FALL > 0
            ? (station.isEmpty() || ticksInWorld < stationTick + SETTLE_SECS * 20)
            : (ticksInWorld < WARMUP_SECS * 20);
        // With the default SETTLE_SECS of 8, the SEEK warmup ends 160 ticks after a station is
        // taken. The fixed warmup default of 90 s is 1800 ticks.
        if (warming) {
            // Setup runs once, 2 s into the world. If the warmup ends before tick 40, it never
            // runs.
            if (ticksInWorld == 40) {
                command(mc, "gamerule doWeatherCycle false");
                command(mc, "gamerule doDaylightCycle false");
                command(mc, "gamerule doMobSpawning false");
                command(mc, "time set noon");
                command(mc, "gamemode spectator");
                command(mc, "weather clear");
                tp(mc, TP_RIVER);
            }
            if (SEEK_FALL > 0) {
                seek(mc);
            } else if (ticksInWorld % 200 == 0) {
                // This puts the player back at the station every 200 ticks (10 s) while warming.
                tp(mc, TP_RIVER);
            }
            return;
        }
        int total = PHASES * CYCLES;
        // After the last phase the schedule stays finished until the world is left.
        if (phase >= total) return;
        // -1 means no phase yet. The first tick after warmup only starts phase 0 and is not
        // counted.
        if (phase < 0) { startPhase(mc, 0); return; }
        phaseTick++;
        // Counters gathered while settling are dropped here, so each verdict covers PHASE_SECS -
        // SETTLE_SECS. With the defaults that is 30 - 8 = 22 s, or 440 ticks.
        if (phaseTick == SETTLE_SECS * 20) resetWindow();
        // PROFILE_PHASE is matched against the absolute phase index across all cycles, not the
        // step, so with 2 cycles it ranges 0..15.
        if (phaseTick == 20 && phase == PROFILE_PHASE) {
            profiling = startProfiler(mc);
            Constants.LOG.info("[SR-RC] client profiler started for phase {}: {}", phase, profiling);
        }
        if (phaseTick >= PHASE_SECS * 20) {
            // endPhase must log before startPhase, because startPhase clears the counters.
            endPhase(mc);
            startPhase(mc, phase + 1);
        }
    }

    /** One phase = one config = one verdict line. Sets the test knobs, moves to
     *  the station and sets the weather for the phase. */
    private static void startPhase(Minecraft mc, int index) {
        phase = index;
        phaseTick = 0;
        // Past the end the phase stays at the total, which stops tick from doing more.
        if (index >= PHASES * CYCLES) {
            Constants.LOG.info("[SR-RC] schedule complete after {} phases", index);
            return;
        }
        int step = index % PHASES;                     // 8-step cycle per config
        RainCount.particlesOff = !oursOn(step);
        RainCount.bridgeOff = !bridgeOn(step);
        // capped is true for steps 2-7, so CascadeBudget stays enabled in the partners-ABSENT and
        // OURS-OFF steps too.
        CascadeBudget.off = !capped(step);
        //> tp + weather + reset every phase start: a number is never carried across a
        //> config boundary
        tp(mc, station.isEmpty() ? TP_RIVER : station);
        command(mc, rainy(step) ? "weather rain 1000000" : "weather clear");
        RainCount.reset();
        fpsSum = 0; fpsSamples = 0; minFps = Integer.MAX_VALUE; maxFps = 0;
        Constants.LOG.info("[SR-RC] --- phase {} start: {} ---", index, label(step));
    }

    private static void endPhase(Minecraft mc) {
        int step = phase % PHASES;
        // Floored at 1 s so that a SETTLE_SECS at or above PHASE_SECS cannot divide by zero.
        double secs = Math.max(1, PHASE_SECS - SETTLE_SECS);
        double ticks = secs * 20.0;
        // -1 marks a phase with no usable fps sample. The same goes for min when it was never
        // lowered.
        long fps = fpsSamples == 0 ? -1 : fpsSum / Math.max(1, fpsSamples);
        Constants.LOG.info("[SR-RC] phase={} {} fps={} min={} max={} | spawn/s={} bridge/s={} bridgePart/s={} bridgePart/tick={} bridgeScan/s={} bridgeTick/s={} scanMs/s={} feet={} live={} paused={}",
            phase, label(step), fps, minFps == Integer.MAX_VALUE ? -1 : minFps, maxFps,
            (long)(RainCount.spawned / secs),
            (long)((RainCount.bridgeScanCalls + RainCount.bridgeTickCalls) / secs),
            (long)(RainCount.bridgeParticles / secs),
            String.format("%.1f", RainCount.bridgeParticles / ticks),
            (long)(RainCount.bridgeScanCalls / secs),
            (long)(RainCount.bridgeTickCalls / secs),
            String.format("%.2f", RainCount.scanNanos / 1e6 / secs),
            RainCount.footCount, particleCount(mc), mc.isPaused());
        if (profiling) {
            stopProfiler(mc);
            profiling = false;
        }
    }

    private static boolean rainy(int step) { return step == 1 || step == 2 || step == 4 || step == 6; }
    private static boolean bridgeOn(int step) { return step <= 3; }
    private static boolean capped(int step) { return step >= 2; }
    private static boolean oursOn(int step) { return step <= 5; }

    /** Human-readable name of a step's configuration. */
    private static String label(int step) {
        String sky = rainy(step) ? "RAIN" : "CLEAR";
        // Steps 6 and 7 also fail bridgeOn, so the OURS-OFF check has to come first.
        if (!oursOn(step)) return sky + "/all-OURS-OFF";
        if (!bridgeOn(step)) return sky + "/partners-ABSENT";
        return sky + "/partners-ON/" + (capped(step) ? "budgeted" : "uncapped");
    }

    /** The seek state machine: once a fall of at least SEEK_FALL blocks is seen,
     *  take a station next to it; otherwise visit the next candidate every
     *  SEEK_DWELL seconds, and after SEEK_TRIES candidates fall back to TP_RIVER. */
    private static void seek(Minecraft mc) {
        if (!station.isEmpty()) {
            if (ticksInWorld % 200 == 0) tp(mc, station);
            return;
        }
        int h = RainCount.bestFootHeight;
        // This is checked every tick, not just on dwell boundaries, so a fall seen at any
        // candidate is taken at once.
        if (h >= SEEK_FALL) {
            long packed = RainCount.bestFoot;
            int fx = BlockPos.getX(packed);
            int fy = BlockPos.getY(packed);
            int fz = BlockPos.getZ(packed);
            // The station stands 6 blocks out on x and z and 3 above the foot. For example, a foot
            // at 100 64 -20 gives "106 67 -14 135 20".
            station = (fx + 6) + " " + (fy + 3) + " " + (fz + 6) + " 135 20";
            stationTick = ticksInWorld;
            Constants.LOG.info("[SR-RC] station taken at a {}-block fall {} {} {} -> standing at {}",
                h, fx, fy, fz, station);
            tp(mc, station);
            return;
        }
        if (ticksInWorld % (SEEK_DWELL * 20) != 0) return;
        if (seekTries >= SEEK_TRIES) {
            // seekTries is pushed past SEEK_TRIES so this line is logged once, while the fallback
            // is still re-applied every dwell.
            if (seekTries == SEEK_TRIES) {
                Constants.LOG.info("[SR-RC] NO FALL FOUND after {} candidates -- staying at the given station, so the spray numbers below may be empty", seekTries);
                seekTries++; // flag it once; keep re-asserting the spot
            }
            station = TP_RIVER;
            stationTick = ticksInWorld;
            return;
        }
        // spiral out from the river in rings of four
        seekTries++;
        // Each ring visits four axis points at ring * SEEK_STEP. Tries 1-4 give dx,dz of (-1,0),
        // (0,1), (0,-1), (1,0), and tries 5-8 give the same at 2. With SEEK_STEP 96, try 1 lands
        // 96 blocks toward -x.
        int ring = (seekTries + 3) / 4;
        int side = seekTries % 4;
        int dx = side == 0 ? ring : side == 1 ? -ring : 0;
        int dz = side == 2 ? ring : side == 3 ? -ring : 0;
        // Spaces or commas are accepted as separators. y is reused as given and any yaw/pitch is
        // dropped.
        String[] at = TP_RIVER.trim().split("[ ,]+");
        if (at.length >= 3) {
            try {
                // Coordinates are truncated to whole blocks before the offset is added.
                int cx = (int) Double.parseDouble(at[0]) + dx * SEEK_STEP;
                int cz = (int) Double.parseDouble(at[2]) + dz * SEEK_STEP;
                Constants.LOG.info("[SR-RC] no fall yet (tallest={}); candidate {} at {} {} {}",
                    h, seekTries, cx, at[1], cz);
                command(mc, "tp @s " + cx + " " + at[1] + " " + cz);
                return;
            } catch (RuntimeException ignored) {
                // non-numeric: fall through to the given station
            }
        }
        station = TP_RIVER; // unparseable/empty: nothing to search around
    }

    private static String show(long packed) {
        return BlockPos.getX(packed) + ","
            + BlockPos.getY(packed) + ","
            + BlockPos.getZ(packed);
    }

    /** Closes any open screen (e.g. the pause menu) so the game keeps running. */
    private static void unpause(Minecraft mc) {
        try {
            // Members are looked up by name. If a lookup or call fails, the error is swallowed and
            // the screen stays open.
            if (Minecraft.class.getField("screen").get(mc) == null) return;
            for (Method m : Minecraft.class.getMethods()) {
                if (m.getParameterCount() == 1
                        && ("setScreen".equals(m.getName()) || "setScreenAndShow".equals(m.getName()))) {
                    // The first one-argument match is called with null to close the screen.
                    m.invoke(mc, new Object[]{null});
                    return;
                }
            }
        } catch (Throwable e) {
            // best effort
        }
    }

    private static void resetWindow() {
        RainCount.reset();
        fpsSum = 0;
        fpsSamples = 0;
        minFps = Integer.MAX_VALUE;
        maxFps = 0;
    }

    private static void command(Minecraft mc, String cmd) {
        try {
            // Failures are logged, not thrown, so a bad command cannot break the tick.
            if (mc.player != null && mc.player.connection != null) {
                mc.player.connection.sendCommand(cmd);
            }
        } catch (Throwable t) {
            Constants.LOG.info("[SR-RC] command '{}' failed: {}", cmd, t.toString());
        }
    }

    private static void tp(Minecraft mc, String spec) {
        if (spec != null && !spec.isEmpty()) {
            // Commas become spaces, so "x,y,z" works as well as "x y z".
            command(mc, "tp @s " + spec.trim().replace(',', ' '));
        }
    }

    private static int fps(Minecraft mc) {
        try {
            // Returns -1 on any failure. tick ignores samples that are not positive.
            return (Integer) Minecraft.class.getMethod("getFps").invoke(mc);
        } catch (Throwable t) {
            return -1;
        }
    }

    /** Live particle count, or "?" when it can't be read. */
    private static String particleCount(Minecraft mc) {
        try {
            Object pe = Minecraft.class.getField("particleEngine").get(mc);
            return String.valueOf(pe.getClass().getMethod("countParticles").invoke(pe));
        } catch (Throwable t) {
            return "?";
        }
    }

    private static boolean startProfiler(Minecraft mc) {
        try {
            // The result consumer is a no-op. The return value says whether the profiler actually
            // started.
            return (Boolean) Minecraft.class.getMethod("debugClientMetricsStart", Consumer.class)
                .invoke(mc, (Consumer<Object>) c -> {});
        } catch (Throwable t) {
            Constants.LOG.info("[SR-RC] profiler start failed: {}", t.toString());
            return false;
        }
    }

    private static void stopProfiler(Minecraft mc) {
        try {
            // getDeclaredMethod with setAccessible also reaches a non-public method.
            Method m = Minecraft.class.getDeclaredMethod("debugClientMetricsStop");
            m.setAccessible(true);
            m.invoke(mc);
        } catch (Throwable t) {
            Constants.LOG.info("[SR-RC] profiler stop failed (it self-stops after 10s): {}", t.toString());
        }
    }

}
