// Stand-in for Minecraft: Util, the shared executors and clocks.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class Util {
    private static final AtomicInteger WORKERS = new AtomicInteger();
    /**
     * Threads come from a fixed thread pool here, where the game builds a ForkJoinPool.
     */
    private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors() - 1), r -> {
        Thread t = new Thread(r, "Worker-Main-" + WORKERS.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    private Util() {}

    public static ExecutorService backgroundExecutor() { return BACKGROUND; }
}
