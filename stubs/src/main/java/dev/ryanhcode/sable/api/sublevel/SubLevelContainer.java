// Stand-in for Sable: dev.ryanhcode.sable.api.sublevel.SubLevelContainer, the sub-levels of a level.
package dev.ryanhcode.sable.api.sublevel;

import net.minecraft.server.level.ServerLevel;

import java.util.Map;
import java.util.WeakHashMap;

public class SubLevelContainer {
    private static final Map<ServerLevel, ServerSubLevelContainer> CONTAINERS = new WeakHashMap<>();

    /** The level's container, or null when no sub-level was ever made in it. */
    public static ServerSubLevelContainer getContainer(ServerLevel level) {
        synchronized (CONTAINERS) {
            return CONTAINERS.get(level);
        }
    }
}
