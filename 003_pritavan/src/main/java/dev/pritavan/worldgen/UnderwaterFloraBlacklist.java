package dev.pritavan.worldgen;

import dev.pritavan.platform.Services;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

/**
 * The user-configurable list of biomes that should NOT get underwater flora.
 *
 * <p>A biome is blocked if it is in the {@link #NO_UNDERWATER_FLORA} tag, or matches an entry of
 * {@code Services.PLATFORM.underwaterFloraBiomeBlacklist()}: a comma-separated list of biome ids,
 * {@code #tags}, {@code namespace:*} wildcards and bare namespaces. Entries tolerate
 * leading/trailing whitespace, and the string is parsed into cached collections whenever the
 * config changes.
 */
public final class UnderwaterFloraBlacklist {

    /** Built-in opt-out: data packs can add biomes to this tag to block underwater flora there. */
    public static final TagKey<Biome> NO_UNDERWATER_FLORA =
            TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("pritavan", "no_underwater_flora"));

    private UnderwaterFloraBlacklist() {}

    // ---- cache, rebuilt whenever the config string changes ----------------------------------

    private static volatile String lastSource = null;
    private static volatile Set<ResourceLocation> blockedIds = Set.of();
    private static volatile Set<String> blockedNamespaces = Set.of();
    private static volatile List<TagKey<Biome>> blockedTags = List.of();

    /** @return {@code true} if this biome must not get underwater flora. */
    public static boolean isBlocked(Holder<Biome> biome) {
        // The data-pack tag applies before any config parsing, so it works even with an empty or
        // broken setting.
        if (biome.m_203656_(NO_UNDERWATER_FLORA)) return true;
        // Cheap when the setting hasn't changed: one string compare.
        reloadRules();
        List<TagKey<Biome>> tags = blockedTags;
        for (int i = 0; i < tags.size(); i++) {
            if (biome.m_203656_(tags.get(i))) return true;
        }
        Set<ResourceLocation> ids = blockedIds;
        Set<String> namespaces = blockedNamespaces;
        // Nothing is configured by id or namespace, so the holder's key is never needed.
        if (ids.isEmpty() && namespaces.isEmpty()) return false;
        ResourceKey<Biome> key = biome.m_203543_().orElse(null);
        // Holders without a key can only be matched by tag.
        if (key == null) return false;
        return ids.contains(key.m_135782_()) || namespaces.contains(key.m_135782_().m_135827_());
    }

    private static void reloadRules() {
        String raw = Services.PLATFORM.underwaterFloraBiomeBlacklist();
        // A missing setting means no config entries.
        if (raw == null) raw = "";
        if (raw.equals(lastSource)) return;

        Set<ResourceLocation> ids = new HashSet<>();
        Set<String> namespaces = new HashSet<>();
        List<TagKey<Biome>> tags = new ArrayList<>();
        for (String token : raw.split(",")) {
            String entry = token.trim();
            if (entry.isEmpty()) continue;

            // Tags are recognised first, so "#mod:*" becomes a tag id rather than a namespace.
            if (entry.startsWith("#")) {
                ResourceLocation tagId = ResourceLocation.m_135820_(entry.substring(1));
                if (tagId != null) tags.add(TagKey.m_203882_(Registries.f_256952_, tagId));
            } else if (entry.endsWith(":*")) {
                // Drops the trailing ":*", so "mod:*" keeps "mod".
                namespaces.add(entry.substring(0, entry.length() - 2));
            } else if (entry.indexOf(':') < 0) {
                // Bare mod id -> whole namespace.
                namespaces.add(entry);
            } else {
                ResourceLocation id = ResourceLocation.m_135820_(entry);
                // Entries that don't yield a location are dropped without a log.
                if (id != null) ids.add(id);
            }
        }
        // The source string is stored after the collections, so a thread that sees it unchanged
        // reads the matching rules.
        blockedIds = ids;
        blockedNamespaces = namespaces;
        blockedTags = tags;
        lastSource = raw;
    }
}
