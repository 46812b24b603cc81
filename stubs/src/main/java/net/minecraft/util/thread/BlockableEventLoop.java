// Stand-in for Minecraft: BlockableEventLoop, a thread's task queue (the server is one).
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

public abstract class BlockableEventLoop<R extends Runnable> implements Executor {
    private final String name;
    private final Queue<R> pendingRunnables = new ConcurrentLinkedQueue<>();
    protected volatile Thread runningThread;

    protected BlockableEventLoop(String name) { this.name = name; }

    protected abstract R wrapRunnable(Runnable runnable);

    public String name() { return name; }

    public boolean isSameThread() { return runningThread == null || Thread.currentThread() == runningThread; }

    /** Runs the task now when on the loop's thread, else queues it for the loop. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tell(wrapRunnable(task));
    }

    public void tell(R task) { pendingRunnables.add(task); }

    public boolean pollTask() {
        R task = pendingRunnables.poll();
        if (task == null) return false;
        task.run();
        return true;
    }

    public void runAllTasks() {
        while (pollTask()) {
            // run queued tasks until none are left
        }
    }

    /** Runs queued tasks until the condition holds, parking briefly when there are none. */
    public void managedBlock(BooleanSupplier condition) {
        while (!condition.getAsBoolean()) {
            if (!pollTask()) LockSupport.parkNanos(100_000L);
        }
    }
}
