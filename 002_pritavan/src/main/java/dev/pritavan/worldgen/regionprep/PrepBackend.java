package dev.pritavan.worldgen.regionprep;

import dev.pritavan.Constants;
import dev.pritavan.core.terrain.TerrainSampler;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The GPU worker: a DAEMON thread, created the moment prep begins, that turns
 * batches of columns into heights via compute dispatches — and permanently gives
 * up on any observed failure, after which the caller computes on CPU.
 */
public final class PrepBackend implements AutoCloseable {
    /** Frame-rate floor for the governor. */
    private static final int MIN_FPS = 35;

    /** A job that has not completed within this marks the backend broken. */
    private static final long JOB_TIMEOUT_MS = 60_000;

    /**
     * How long {@link #heights} may block on the GPU self-test verdict before the
     * run gives up on the GPU.
     */
    private static final long VERDICT_TIMEOUT_MS = 180_000;

    /**
     * Fraction of wall time the worker may spend dispatching, per tier. Sleep per slice is busy *
     * (1/duty - 1): at 0.09 a 5 ms slice sleeps about 50.6 ms, and at 0.75 about 1.7 ms.
     */
    private static final double[] TIER_DUTY = {0.09, 0.18, 0.33, 0.53, 0.75};

    /** The target length of one dispatch. The worker self-tunes the actual
     *  column count each slice so the dispatch it measures is about this long,
     *  and the idle sleep is derived from the measured busy time. */
    private static final double TARGET_DISPATCH_MS = 5.0;
    /**
     * Static, so one tier is shared by every backend instance. The default 4 is the highest duty.
     */
    private static volatile int throttleTier = 4;

    /** Columns per dispatch, tuned by the worker toward {@link #TARGET_DISPATCH_MS}. */
    private int dispatchCols = 64;

    /** Set the governor tier (0-4, clamped). */
    public static void setThrottle(int need) { throttleTier = Math.max(0, Math.min(4, need)); }

    /** Grace after entering a world during which the frame-rate gate stays open. */
    private static final long IN_WORLD_GRACE_MS = 30_000;

    /** Consecutive under-floor samples before the gate closes — hysteresis, so a
     *  single stutter does not close it. */
    private static final int LOW_STREAK_TO_GATE = 3;

    private static final class Job {
        final int[] xs; final int[] zs;
        final double[] out;
        final int count;
        final CountDownLatch done = new CountDownLatch(1);
        volatile boolean ok;

        Job(int[] xs, int[] zs, double[] out, int count) {
            this.xs = xs; this.zs = zs; this.out = out; this.count = count;
        }
    }

    private final LinkedBlockingQueue<Job> jobs = new LinkedBlockingQueue<>();
    private final Thread worker;
    private final CountDownLatch ready = new CountDownLatch(1);
    /** Self-test verdict latch — counted down by the worker after it either
     *  passes the self-test or refuses/fails it. Until it does, blocking heights()
     *  callers must wait rather than read {@link #broken} early. */
    private final CountDownLatch verdict = new CountDownLatch(1);
    private volatile boolean readyOk;
    private volatile boolean passed;        // volatile: read from the prep thread, written by the worker
    private volatile boolean closed;
    /** Set once the GPU path is lost — verdict timeout, job timeout, dispatch
     *  error, self-test refusal or worker failure. Callers then stay on CPU. */
    private volatile boolean broken;

    /** Wall-clock time the current world was first entered — drives the grace
     *  window in {@link #sampleGovernor()}. Reset when the player is not in a
     *  world so the next join gets its own full grace. */
    private long inWorldSinceMs;
    /** Consecutive under-floor FPS samples (see {@link #LOW_STREAK_TO_GATE}). */
    private int lowStreak;
    /** Last FPS-sample time; samples are taken at most every 500 ms. */
    private long lastFpsSampleMs;
    /** CPU reference heights for the startup self-test. */
    private final TerrainSampler cpuTruth;
    /** Level name for the verdict log line. */
    private final String levelName;

    private PrepBackend(CompletableFuture<Long> window, ProgramEmitter.Program program,
                        TerrainSampler cpuTruth, String levelName) {
        this.cpuTruth = cpuTruth;
        this.levelName = levelName;
        // Daemon, so a worker still waiting on the GPU never keeps the JVM alive at exit.
        this.worker = new Thread(() -> runWorker(window, program), "pritavan-gpu");
        this.worker.setDaemon(true);
        this.worker.start();
    }

    /** Request the window on the render thread; the worker waits for it. Null when the client is absent,
     *  on macOS, or when creation fails. */
    public static PrepBackend create(ProgramEmitter.Program program, TerrainSampler cpuTruth, String levelName) {
        try {
            // Throwable also covers the linkage error thrown when the client classes are absent.
            if (!ClientGl.clientPresent()) return null;
        } catch (Throwable t) { return null; }
        if (System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("mac")) return null;
        try {
            // The window handle arrives later as a future; any failure scheduling it means no
            // backend.
            return new PrepBackend(ClientGl.requestHiddenWindow(), program, cpuTruth, levelName);
        } catch (Throwable t) {
            diag("backend creation failed: " + t);
            return null;
        }
    }

    /** True once this run has lost its GPU (see the field comment). */
    public boolean broken() { return broken; }

    /**
     * Batched columns -> column-top surface heights. Tries the GPU first; on any GPU failure
     * or refusal returns {@code false} so the CALLER falls back to CPU on its own thread.
     */
    public boolean heights(int[] xs, int[] zs, double[] out, int count) {
        // Block until the worker's self-test has SPOKEN rather than reading
        // `broken` immediately: "has not finished initializing yet" is not a
        // refusal. The worker counts the latch down on every exit path.
        try {
            // Same 180 s bound the worker uses for the window future.
            if (!verdict.await(VERDICT_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                // Init still not done after the timeout: this whole run stays on CPU.
                broken = true;
                Constants.LOG.info("Streams Reflowing: accelerated stream generation unavailable "
                        + "(startup timeout); continuing without it.");
                return false;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;   // shutdown — caller finishes on CPU
        }
        // A timed-out caller may have set broken already; a later caller must not queue behind a
        // worker judged dead.
        if (!passed || broken || closed) {
            return false;   // refused/degraded verdict stands
        }
        // The worker writes into the job's own output array, and the latch countdown publishes
        // those writes to this thread; they are copied into out only on success.
        Job job = new Job(xs, zs, new double[count], count);
        jobs.add(job);
        try {
            if (!job.done.await(JOB_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                broken = true;   // the worker stopped responding
                Constants.LOG.info("Streams Reflowing: accelerated stream generation lost "
                        + "(acceleration stopped responding); continuing without it.");
                return false;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;   // shutdown — caller finishes on CPU
        }
        // Volatile and false by default, so a job drained at shutdown or failed mid-dispatch
        // reports false.
        if (!job.ok) return false;
        System.arraycopy(job.out, 0, out, 0, count);
        return true;
    }

    @Override
    public void close() {
        // The interrupt wakes the worker from poll or parkNanos. The closed flag stops the slice
        // loop and marks the current job not ok.
        closed = true;
        worker.interrupt();
    }

    private void runWorker(CompletableFuture<Long> windowFut, ProgramEmitter.Program program) {
        // Declared outside the try so the finally block can release whatever window was obtained.
        long window = 0;
        try {
            window = windowFut.get(180, TimeUnit.SECONDS);
            if (window == 0) throw new IllegalStateException("prep surface unavailable");
            diag("prep surface up; loading " + program.source().length() + " units");
            if (Boolean.getBoolean("pritavan.prepdiag")) {
                try { java.nio.file.Files.writeString(java.nio.file.Path.of("pritavan-prep-dump.txt"), program.source()); }
                catch (java.io.IOException ignored) { }
            }
            // The context must be current on this thread before any GL call below.
            ClientGl.makeCurrentAndInit(window);
            long compileStart = System.currentTimeMillis();
            int shader = ClientGl.compileCompute(program.source());
            diag("shader compiled in " + (System.currentTimeMillis() - compileStart) + " ms");
            // Binding 2 must match the shader. Bindings 0 and 1 are reused per dispatch for
            // columns and output. Each perm table is 256 ints.
            ClientGl.storageBuffer(2, program.permData());
            readyOk = true;
            ready.countDown();
            diag("compute program ready (" + (program.permData().length / 256) + " perm tables)");

            // Self-test against the CPU: a 7x7 grid of columns 733 blocks apart,
            // dispatched once and compared column by column.
            int[] tx = new int[49];
            int[] tz = new int[49];
            double[] tout = new double[49];
            int next = 0;
            // Offsets run from -2199 to 2199 on each axis, sampling terrain far from the origin as
            // well as near it.
            for (int gx = -3; gx <= 3; gx++) {
                for (int gz = -3; gz <= 3; gz++) {
                    tx[next] = gx * 733;
                    tz[next] = gz * 733;
                    next++;
                }
            }
            ClientGl.dispatch(shader, tx, tz, tout, 0, 49, program.minY(), program.maxY(),
                    program.cellHeight(), (float) program.threshold());
            // Both start at 0, so the reported spread always includes zero.
            double highest = 0;
            double lowest = 0;
            int outside = 0;
            for (int k = 0; k < 49; k++) {
                double deviation = tout[k] - cpuTruth.height(tx[k], tz[k]);
                highest = Math.max(highest, deviation);
                lowest = Math.min(lowest, deviation);
                if (!HeightAccuracy.inWindow(deviation)) outside++;
            }
            // One column outside the accepted window refuses the GPU for the whole run. The
            // finally block still releases the verdict.
            if (outside > 0) {
                diag("self-test REFUSED: " + HeightAccuracy.describe(outside, 49, highest, lowest)
                        + " -> staying on CPU");
                broken = true;
                return;
            }
            diag("self-test: " + HeightAccuracy.describe(0, 49, highest, lowest) + " -- accepted");
            Constants.LOG.info("Streams Reflowing: accelerated stream generation active for {}.",
                    levelName);
            // Set before the countdown, so any caller released by the latch already sees passed.
            passed = true;
            verdict.countDown();   // success is when any waiting heights() may proceed

            while (!closed) {
                sampleGovernor();
                // The timeout keeps the governor sampling and closed checked while no jobs arrive.
                Job j = jobs.poll(200, TimeUnit.MILLISECONDS);
                if (j == null) continue;
                try {
                    // Dispatch a job in slices, sleeping between them according to
                    // the governor tier.
                    int off = 0;
                    while (off < j.count && !closed) {
                        sampleGovernor();
                        // Read once per slice. A world loaded during a slice only affects the next
                        // sleep decision.
                        boolean loading = !ClientGl.inWorld();
                        int n = Math.min(dispatchCols, j.count - off);
                        // The readback inside dispatch waits for the GPU, so this interval covers
                        // upload, compute and readback.
                        long t0 = System.nanoTime();
                        ClientGl.dispatch(shader, j.xs, j.zs, j.out, off, n, program.minY(),
                                program.maxY(), program.cellHeight(), (float) program.threshold());
                        long busyNs = System.nanoTime() - t0;
                        off += n;
                        // Steer toward the target dispatch length rather than trusting the
                        // column count to predict it — the measurement is ground truth.
                        // Damped by averaging with the previous slice size.
                        double ms = busyNs / 1_000_000.0;
                        // With n = 64 and 10 ms measured, tuned = 32. The 0.05 ms floor caps the
                        // jump at 100x n when a dispatch measures near zero.
                        int tuned = (int) Math.round(n * (TARGET_DISPATCH_MS / Math.max(0.05, ms)));
                        // Continuing that example, (64 + 32) / 2 = 48. The result is kept within
                        // 32..4096 columns.
                        dispatchCols = Math.max(32, Math.min(4096, (dispatchCols + tuned) / 2));
                        // Sleep only between slices and only while in a world; while
                        // loading, slices run back to back.
                        if (off < j.count && !loading) {
                            // A closed frame-rate gate drops to the lowest duty tier.
                            int tier = gated() ? 0 : throttleTier;
                            // Idle time scales with measured busy time, so heavier slices earn
                            // proportionally longer pauses.
                            long sleepNs = (long) (busyNs * (1.0 / TIER_DUTY[tier] - 1.0));
                            java.util.concurrent.locks.LockSupport.parkNanos(sleepNs);
                        }
                    }
                    // Columns skipped by a close leave out incomplete, so a closed run never
                    // reports success.
                    j.ok = !closed;
                } catch (Throwable t) {
                    diag("dispatch failed: " + t);
                    broken = true;
                } finally {
                    j.done.countDown();
                }
                // A job timeout in heights() also sets broken, so the worker exits after its
                // current job and frees the window.
                if (broken) return;
            }
        } catch (InterruptedException e) {
            // Interrupted by close(): shutdown path. Fall through to the
            // finally block so the GL window is released, not leaked.
        } catch (Throwable t) {
            diag("worker died: " + t);
            broken = true;
        } finally {
            ready.countDown();
            // Guarantee the verdict latch fires on EVERY exit path — pass,
            // self-test refusal, init failure, or interrupt — so no caller can
            // ever block forever on a worker that stopped before reaching its
            // final verdict.
            verdict.countDown();
            // Fail any job still queued so its caller returns false immediately
            // rather than waiting out the full JOB_TIMEOUT_MS per job.
            Job j;
            while ((j = jobs.poll()) != null) j.done.countDown();
            // Release the hidden GL window + context on every exit path.
            if (window != 0) {
                try { ClientGl.destroy(window); } catch (Throwable ignored) { }
            }
        }
    }

    /**
     * Frame governor: outside a world or within the join grace it keeps the gate
     * open; otherwise it polls the frame-rate at most twice a second and counts
     * consecutive samples under {@link #MIN_FPS}.
     */
    private void sampleGovernor() {
        if (!ClientGl.inWorld()) {
            // Outside a world the gate never closes. The grace clock restarts
            // so each world gets its own full grace.
            inWorldSinceMs = 0;
            lowStreak = 0;
            return;
        }
        long now = System.currentTimeMillis();
        // 0 means "not in a world yet"; the first in-world sample starts the grace clock.
        if (inWorldSinceMs == 0) inWorldSinceMs = now;
        // Join grace: low frame rates right after entering a world are not
        // counted against prep.
        if (now - inWorldSinceMs < IN_WORLD_GRACE_MS) {
            lowStreak = 0;
            return;
        }
        // With poll at 200 ms and this 500 ms spacing, three low samples take at least about a
        // second.
        if (now - lastFpsSampleMs < 500) {
            return;
        }
        lastFpsSampleMs = now;
        // Any sample at or above the floor resets the streak, so only consecutive low samples
        // close the gate.
        if (ClientGl.fps() < MIN_FPS) {
            lowStreak++;
        } else {
            lowStreak = 0;
        }
    }

    /** True while frames are in a confirmed sustained starvation streak — forces
     *  the lowest duty tier regardless of the governor tier. */
    private boolean gated() {
        return lowStreak >= LOW_STREAK_TO_GATE;
    }

    private static void diag(String msg) {
        if (Boolean.getBoolean("pritavan.prepdiag")) {
            Constants.LOG.info("[SR-PREP] {}", msg);
        }
    }

    /**
     * Client-side GLFW/OpenGL calls: a hidden 1x1 window with an OpenGL 4.3 core
     * context, requested on the render thread and then made current on the worker.
     */
    private static final class ClientGl {
        static boolean clientPresent() { return net.minecraft.client.Minecraft.getInstance() != null; }

        /** Creates the hidden window on the calling thread. */
        static long createHiddenWindowHere() {
            org.lwjgl.glfw.GLFW.glfwDefaultWindowHints();
            org.lwjgl.glfw.GLFW.glfwWindowHint(org.lwjgl.glfw.GLFW.GLFW_VISIBLE, org.lwjgl.glfw.GLFW.GLFW_FALSE);
            org.lwjgl.glfw.GLFW.glfwWindowHint(org.lwjgl.glfw.GLFW.GLFW_CONTEXT_VERSION_MAJOR, 4);
            org.lwjgl.glfw.GLFW.glfwWindowHint(org.lwjgl.glfw.GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
            org.lwjgl.glfw.GLFW.glfwWindowHint(org.lwjgl.glfw.GLFW.GLFW_OPENGL_PROFILE, org.lwjgl.glfw.GLFW.GLFW_OPENGL_CORE_PROFILE);
            return org.lwjgl.glfw.GLFW.glfwCreateWindow(1, 1, "sr-gpu", 0L, 0L);
        }

        /** Schedules creation of the hidden window on the render thread and
         *  surfaces the handle as a future, consumed by {@link PrepBackend#runWorker}. */
        static java.util.concurrent.CompletableFuture<Long> requestHiddenWindow() {
            java.util.concurrent.CompletableFuture<Long> fut = new java.util.concurrent.CompletableFuture<>();
            Runnable make = () -> {
                try {
                    org.lwjgl.glfw.GLFW.glfwDefaultWindowHints();
                    org.lwjgl.glfw.GLFW.glfwWindowHint(org.lwjgl.glfw.GLFW.GLFW_VISIBLE,
                            org.lwjgl.glfw.GLFW.GLFW_FALSE);                          // hidden
                    org.lwjgl.glfw.GLFW.glfwWindowHint(org.lwjgl.glfw.GLFW.GLFW_CONTEXT_VERSION_MAJOR, 4);
                    org.lwjgl.glfw.GLFW.glfwWindowHint(org.lwjgl.glfw.GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
                    org.lwjgl.glfw.GLFW.glfwWindowHint(org.lwjgl.glfw.GLFW.GLFW_OPENGL_PROFILE,
                            org.lwjgl.glfw.GLFW.GLFW_OPENGL_CORE_PROFILE);
                    fut.complete(org.lwjgl.glfw.GLFW.glfwCreateWindow(1, 1, "sr-gpu", 0L, 0L));
                } catch (Throwable t) { fut.completeExceptionally(t); }
            };
            // GLFW window creation runs on the client's main thread; the worker only makes the
            // context current later.
            net.minecraft.client.Minecraft.getInstance().execute(make);
            return fut;
        }

        /** Worker-side: make the received window's context current on this thread and load
         *  the GL capabilities for it. */
        static void makeCurrentAndInit(long window) {
            org.lwjgl.glfw.GLFW.glfwMakeContextCurrent(window);
            org.lwjgl.opengl.GL.createCapabilities();
        }

        static int compileCompute(String glsl) {
            int sh = org.lwjgl.opengl.GL43.glCreateShader(org.lwjgl.opengl.GL43.GL_COMPUTE_SHADER);
            org.lwjgl.opengl.GL43.glShaderSource(sh, glsl);
            org.lwjgl.opengl.GL43.glCompileShader(sh);
            if (org.lwjgl.opengl.GL43.glGetShaderi(sh, org.lwjgl.opengl.GL43.GL_COMPILE_STATUS) == 0) {
                throw new IllegalStateException("prep program: "
                        + org.lwjgl.opengl.GL43.glGetShaderInfoLog(sh, 8192));
            }
            int prog = org.lwjgl.opengl.GL43.glCreateProgram();
            org.lwjgl.opengl.GL43.glAttachShader(prog, sh);
            org.lwjgl.opengl.GL43.glLinkProgram(prog);
            if (org.lwjgl.opengl.GL43.glGetProgrami(prog, org.lwjgl.opengl.GL43.GL_LINK_STATUS) == 0) {
                throw new IllegalStateException("link: " + org.lwjgl.opengl.GL43.glGetProgramInfoLog(prog, 8192));
            }
            org.lwjgl.opengl.GL43.glDeleteShader(sh);
            return prog;
        }

        static int storageBuffer(int binding, int[] data) {
            int buf = org.lwjgl.opengl.GL43.glGenBuffers();
            org.lwjgl.opengl.GL43.glBindBuffer(org.lwjgl.opengl.GL43.GL_SHADER_STORAGE_BUFFER, buf);
            org.lwjgl.opengl.GL43.glBufferData(org.lwjgl.opengl.GL43.GL_SHADER_STORAGE_BUFFER,
                    data, org.lwjgl.opengl.GL43.GL_STATIC_DRAW);
            org.lwjgl.opengl.GL43.glBindBufferBase(org.lwjgl.opengl.GL43.GL_SHADER_STORAGE_BUFFER, binding, buf);
            return buf;
        }

        static void dispatch(int prog, int[] xs, int[] zs, double[] out, int off, int n,
                             int minY, int maxY, int cellH, float threshold) {
            // Density edges per column. With minY -64, maxY 320 and cellH 8 this is 384 / 8 + 1 =
            // 49. Indexing below stays inside a column when maxY - minY is a multiple of cellH.
            int edges = (maxY - minY) / cellH + 1;
            // One shader invocation per column edge. With 64 columns and 49 edges that is 3136.
            int threads = n * edges;
            // Interleaved x,z pairs, bound at 0 to match the shader's column layout.
            int[] cols = new int[n * 2];
            for (int i = 0; i < n; i++) {
                cols[i * 2] = xs[off + i];
                cols[i * 2 + 1] = zs[off + i];
            }
            int colBuf = org.lwjgl.opengl.GL43.glGenBuffers();
            org.lwjgl.opengl.GL43.glBindBuffer(org.lwjgl.opengl.GL43.GL_SHADER_STORAGE_BUFFER, colBuf);
            org.lwjgl.opengl.GL43.glBufferData(org.lwjgl.opengl.GL43.GL_SHADER_STORAGE_BUFFER,
                    cols, org.lwjgl.opengl.GL43.GL_STREAM_DRAW);
            org.lwjgl.opengl.GL43.glBindBufferBase(org.lwjgl.opengl.GL43.GL_SHADER_STORAGE_BUFFER, 0, colBuf);
            int outBuf = org.lwjgl.opengl.GL43.glGenBuffers();
            org.lwjgl.opengl.GL43.glBindBuffer(org.lwjgl.opengl.GL43.GL_SHADER_STORAGE_BUFFER, outBuf);
            org.lwjgl.opengl.GL43.glBufferData(org.lwjgl.opengl.GL43.GL_SHADER_STORAGE_BUFFER,
                    (long) threads * 4, org.lwjgl.opengl.GL43.GL_STREAM_READ);
            org.lwjgl.opengl.GL43.glBindBufferBase(org.lwjgl.opengl.GL43.GL_SHADER_STORAGE_BUFFER, 1, outBuf);
            org.lwjgl.opengl.GL43.glUseProgram(prog);
            org.lwjgl.opengl.GL43.glUniform1i(
                    org.lwjgl.opengl.GL43.glGetUniformLocation(prog, "colCount"), threads);
            // Rounds up to whole groups of 64: 3136 invocations give 49 groups.
            org.lwjgl.opengl.GL43.glDispatchCompute((threads + 63) / 64, 1, 1);
            org.lwjgl.opengl.GL43.glMemoryBarrier(org.lwjgl.opengl.GL43.GL_SHADER_STORAGE_BARRIER_BIT);
            float[] res = new float[threads];
            org.lwjgl.opengl.GL43.glBindBuffer(org.lwjgl.opengl.GL43.GL_SHADER_STORAGE_BUFFER, outBuf);
            // Synchronous readback; it returns only after the dispatch has finished.
            org.lwjgl.opengl.GL43.glGetBufferSubData(org.lwjgl.opengl.GL43.GL_SHADER_STORAGE_BUFFER, 0L, res);
            org.lwjgl.opengl.GL43.glDeleteBuffers(colBuf);
            org.lwjgl.opengl.GL43.glDeleteBuffers(outBuf);
            for (int i = 0; i < n; i++) {
                int base = i * edges;
                // A column with no density above the threshold reports minY.
                double h = minY;
                // Scans top-down so the first solid block found is the surface. The height is one
                // above it.
                for (int y = maxY - 1; y >= minY; y--) {
                    int cell = (y - minY) / cellH;
                    // Linear position between the two edges around y. With y -60, minY -64 and
                    // cellH 8: cell 0, frac 0.5.
                    float frac = (float) (y - (minY + cell * cellH)) / cellH;
                    float d = res[base + cell] + frac * (res[base + cell + 1] - res[base + cell]);
                    if (d > threshold) {
                        h = y + 1;
                        break;
                    }
                }
                out[off + i] = h;
            }
        }

        /** True while a level is loaded. */
        static boolean inWorld() { return net.minecraft.client.Minecraft.getInstance().level != null; }

        /** The client's own frame-rate — the governor's feedback signal. */
        static int fps() { return net.minecraft.client.Minecraft.getInstance().getFps(); }

        static void destroy(long window) {
            // Detach the context from this thread before its window is destroyed.
            org.lwjgl.glfw.GLFW.glfwMakeContextCurrent(0L);
            // GLFW window destruction runs on the client's main thread, like creation.
            net.minecraft.client.Minecraft.getInstance().execute(
                    () -> org.lwjgl.glfw.GLFW.glfwDestroyWindow(window));
        }
    }
}
