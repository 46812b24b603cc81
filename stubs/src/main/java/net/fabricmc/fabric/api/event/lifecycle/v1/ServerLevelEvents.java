// Stand-in for Fabric API: server level events; the host runner fires UNLOAD for each level at stop.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class ServerLevelEvents {
    public static final Event<Unload> UNLOAD = new Event<>(listeners -> (server, level) -> {
        for (Unload l : listeners) l.onLevelUnload(server, level);
    });

    private ServerLevelEvents() {
    }

    @FunctionalInterface
    public interface Unload {
        void onLevelUnload(MinecraftServer server, ServerLevel level);
    }
}
