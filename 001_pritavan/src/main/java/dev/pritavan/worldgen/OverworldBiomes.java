package dev.pritavan.worldgen;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.LevelStem;

/**
 * Per-server-instance membership check for "is this biome part of the overworld biome source".
 *
 * The set of overworld biome keys is built once per MinecraftServer instance and reused until
 * a different server is seen.
 */
public final class OverworldBiomes {
    private OverworldBiomes() {}

    private static WeakReference<MinecraftServer> cachedServer = new WeakReference<>(null);
    private static Set<ResourceKey<Biome>> overworldBiomeKeys = Set.of();

    /**
     * Synchronized so the cached server and its key set are always read and replaced as a pair.
     */
    public static synchronized boolean contains(MinecraftServer server, Holder<Biome> biome) {
        if (server == null) return false;
        // Biomes tagged as belonging to another dimension are never counted as overworld.
        if (belongsToAnotherDimension(tag -> biome.is(tag))) return false;
        // Compared by identity; the weak reference lets a stopped server be collected, after which
        // get() returns null and the next call rebuilds the set.
        if (cachedServer.get() != server) {
            overworldBiomeKeys = collectOverworldBiomes(server);
            cachedServer = new WeakReference<>(server);
        }
        // Holders without a registry key are never counted as overworld.
        return biome.unwrapKey().map(overworldBiomeKeys::contains).orElse(false);
    }

    /**
     * Whether a biome belongs to a dimension other than the surface overworld, given a
     * tag-membership oracle. A nether or end tag disqualifies unless the same biome is
     * also tagged IS_OVERWORLD.
     */
    public static boolean belongsToAnotherDimension(Predicate<TagKey<Biome>> isTagged) {
        return (isTagged.test(BiomeTags.IS_NETHER) || isTagged.test(BiomeTags.IS_END))
                && !isTagged.test(BiomeTags.IS_OVERWORLD);
    }

    private static Set<ResourceKey<Biome>> collectOverworldBiomes(MinecraftServer server) {
        HashSet<ResourceKey<Biome>> result = new HashSet<>();
        // With no overworld stem the set stays empty, so every check answers false until a
        // different server is seen.
        server.registryAccess()
                .lookupOrThrow(Registries.LEVEL_STEM)
                .get(LevelStem.OVERWORLD)
                .ifPresent(stem -> stem.value().generator().getBiomeSource().possibleBiomes()
                        .forEach(holder -> holder.unwrapKey().ifPresent(result::add)));
        return result;
    }
}
