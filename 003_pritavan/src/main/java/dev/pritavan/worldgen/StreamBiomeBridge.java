package dev.pritavan.worldgen;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;

/**
 * Shared state carried between generation stages: the river biome we stamp, its spawn profile,
 * an optional land probe and the set of biome instances our stamping produced.
 */
public final class StreamBiomeBridge {

    /** The River biome instance we stamped this pass, identifying our touched columns. */
    public static volatile Biome ours;

    /** The spawn profile we stamp onto touched columns. */
    public static volatile MobSpawnSettings riverSpawns;

    /** A read at world-{@code y} of a column's surface biome. */
    public interface LandProbe {
        Holder<Biome> at(int blockX, int y, int blockZ);
    }

    /** The current land read; {@code null} when none has been supplied. */
    public static volatile LandProbe landProbe;

    /** Biome instances that came out of our stamping this pass. */
    public static final Set<Biome> stamped = ConcurrentHashMap.newKeySet();

    /** Record a stamp result; {@code null} is ignored. */
    public static void noteStamp(Biome result) {
        // ConcurrentHashMap key sets reject null, so this check is required, not just a filter.
        if (result != null) stamped.add(result);
    }

    /** Is this biome one our stamp could have left behind? */
    public static boolean isStamp(Object biome) {
        // ours is compared by reference; any other result has to have been recorded through
        // noteStamp.
        return biome != null && (biome == ours || stamped.contains(biome));
    }

    private StreamBiomeBridge() {}

    /** Set the current pass's stamp biome + spawn profile; only takes effect when the biome changes. */
    public static void set(Biome ours, MobSpawnSettings riverSpawns) {
        // Spawns are replaced only together with a new biome. Calling again with the same biome
        // keeps the earlier spawn profile.
        if (StreamBiomeBridge.ours != ours) {
            StreamBiomeBridge.ours = ours;
            StreamBiomeBridge.riverSpawns = riverSpawns;
        }
    }

    /** Reset all shared state. */
    public static void clear() {
        ours = null;
        riverSpawns = null;
        landProbe = null;
        // stamped is final and shared, so it is emptied in place rather than replaced.
        stamped.clear();
    }
}
