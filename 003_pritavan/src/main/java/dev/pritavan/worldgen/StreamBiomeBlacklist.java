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
 * The user-configurable list of biomes the mod must never turn into rivers.
 *
 * <p>There are two layers:</p>
 * <ul>
 *   <li>The {@link #NO_STREAMS} biome tag - data-driven, so a data pack can opt a biome out
 *       without touching config.</li>
 *   <li>{@code Services.PLATFORM.streamBiomeBlacklist()} - a comma-separated list of biome ids,
 *       {@code #tags}, {@code namespace:*} wildcards and bare namespaces, parsed and cached here
 *       when it changes.</li>
 * </ul>
 */
public final class StreamBiomeBlacklist {

    /** Biomes that must never be stamped on. A datapack adds a biome to this tag to opt it out. */
    public static final TagKey<Biome> NO_STREAMS =
            TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("pritavan", "no_streams"));

    private StreamBiomeBlacklist() {}

    // ---- cache, rebuilt whenever the config string changes ----------------------------------

    private static volatile String lastSource = null;
    private static volatile Set<ResourceLocation> blockedIds = Set.of();
    private static volatile Set<String> blockedNamespaces = Set.of();
    private static volatile List<TagKey<Biome>> blockedTags = List.of();

    /** @return {@code true} if this biome is one the mod must not stamp rivers onto. */
    public static boolean isBlocked(Holder<Biome> biome) {
        // The data-pack tag is checked before the config, so a tagged biome is blocked even when
        // the config string is empty or fails to parse.
        if (biome.m_203656_(NO_STREAMS)) return true;
        // Reparses only when the config string differs from the last one parsed; otherwise this
        // costs a single string compare.
        reloadRules();
        List<TagKey<Biome>> tags = blockedTags;
        for (int i = 0; i < tags.size(); i++) {
            if (biome.m_203656_(tags.get(i))) return true;
        }
        Set<ResourceLocation> ids = blockedIds;
        Set<String> namespaces = blockedNamespaces;
        // With no ids or namespaces configured, the holder's key is never needed.
        if (ids.isEmpty() && namespaces.isEmpty()) return false;
        ResourceKey<Biome> key = biome.m_203543_().orElse(null);
        // A holder without a registry key can only be matched by tag, never by id or namespace.
        if (key == null) return false;
        return ids.contains(key.m_135782_()) || namespaces.contains(key.m_135782_().m_135827_());
    }

    private static void reloadRules() {
        String raw = Services.PLATFORM.streamBiomeBlacklist();
        // A missing setting is treated like an empty list, so no config entries apply.
        if (raw == null) raw = "";
        if (raw.equals(lastSource)) return;

        Set<ResourceLocation> ids = new HashSet<>();
        Set<String> namespaces = new HashSet<>();
        List<TagKey<Biome>> tags = new ArrayList<>();
        for (String token : raw.split(",")) {
            String entry = token.trim();
            if (entry.isEmpty()) continue;

            // Tags are tested first, so "#mod:*" is read as a tag id, not as a namespace wildcard.
            if (entry.startsWith("#")) {
                ResourceLocation tagId = ResourceLocation.m_135820_(entry.substring(1));
                if (tagId != null) tags.add(TagKey.m_203882_(Registries.f_256952_, tagId));
            } else if (entry.endsWith(":*")) {
                // Strips the two-character ":*", e.g. "minecraft:*" becomes "minecraft".
                namespaces.add(entry.substring(0, entry.length() - 2));
            } else if (entry.indexOf(':') < 0) {
                // Bare mod id ("wilder") -> whole namespace.
                namespaces.add(entry);
            } else {
                ResourceLocation id = ResourceLocation.m_135820_(entry);
                if (id != null) ids.add(id);
            }
        }
        // lastSource is written last, so a thread that sees the new source through the volatile
        // read also sees the new collections.
        blockedIds = ids;
        blockedNamespaces = namespaces;
        blockedTags = tags;
        lastSource = raw;
        // Unparseable entries are silently ignored.
    }
}
