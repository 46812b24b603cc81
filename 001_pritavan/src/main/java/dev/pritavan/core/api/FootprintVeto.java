package dev.pritavan.core.api;

import dev.pritavan.core.RiverEngine;
import net.minecraft.server.level.ServerLevel;

/**
 * Hook for another mod to keep a structure off river water: asked with the structure's box,
 * already padded, after the mod's own corridor and lake test found no water there.
 */
@FunctionalInterface
public interface FootprintVeto {
    /** Whether the structure in this box must not be placed. */
    boolean blocks(ServerLevel level, RiverEngine engine, int minX, int minY, int minZ, int maxX, int maxY, int maxZ);
}
