// Stand-in for NeoForge: IPayloadContext, what a payload handler is given with the payload.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The player on the receiving side (the local player on a client), or null when there is none. */
    Player player();

    /** Runs the task on the receiving side's main thread; in this single-threaded host that is now. */
    default CompletableFuture<Void> enqueueWork(Runnable task) {
        try {
            task.run();
            return CompletableFuture.completedFuture(null);
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }
}
