package dev.pritavan.worldgen;

import dev.pritavan.platform.Services;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

/**
 * The biome blacklist for streams. Streams never flow in a biome that is in the {@link #NO_STREAMS} tag or matches
 * the configurable rule list. The config string is parsed into tags, ids and namespaces once per distinct value.
 */
public final class StreamBiomeBlacklist {
    private StreamBiomeBlacklist() {
    }

    /** The built-in "streams never flow here" biome tag. */
    public static final TagKey<Biome> NO_STREAMS = TagKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("pritavan", "no_streams"));

    /**
     * This starts as null, so the first refresh always parses, even when the config is empty.
     */
    private static volatile String raw;
    private static volatile Set<Identifier> ids = Set.of();
    private static volatile Set<String> namespaces = Set.of();
    private static volatile List<TagKey<Biome>> tags = List.of();

    /** True if streams are forbidden in {@code biome} - a blacklisted tag, exact id, or namespace. */
    public static boolean isBlocked(Holder<Biome> biome) {
        if (biome.is(NO_STREAMS)) {
            return true; // built-in tag
        }
        // The config is re-read on every call, but it is only re-parsed when its string value
        // changes.
        refresh();
        List<TagKey<Biome>> t = tags;
        for (int i = 0; i < t.size(); i++) {
            if (biome.is(t.get(i))) {
                return true;
            }
        }
        Set<Identifier> i = ids;
        Set<String> ns = namespaces;
        if (i.isEmpty() && ns.isEmpty()) {
            return false;
        }
        // a holder without a key cannot match an id or namespace rule
        ResourceKey<Biome> key = biome.unwrapKey().orElse(null);
        return key != null && (i.contains(key.identifier()) || ns.contains(key.identifier().getNamespace()));
    }

    private static void refresh() {
        String cfg = Services.PLATFORM.streamBiomeBlacklist();
        if (cfg == null) {
            cfg = "";
        }
        if (cfg.equals(raw)) {
            return;
        }
        Set<Identifier> newIds = new HashSet<>();
        Set<String> newNs = new HashSet<>();
        List<TagKey<Biome>> newTags = new ArrayList<>();
        // For example, "#minecraft:is_ocean, minecraft:desert, terralith:*, somemod" yields one
        // tag, one id and two namespaces.
        for (String part : cfg.split(",")) {
            String t = part.trim();
            if (t.isEmpty()) {
                continue;
            } else if (t.startsWith("#")) { // biome tag
                // Entries that fail to parse as an identifier are dropped without notice.
                Identifier tagId = Identifier.tryParse(t.substring(1));
                if (tagId != null) {
                    newTags.add(TagKey.create(Registries.BIOME, tagId));
                }
            } else if (t.endsWith(":*")) {
                newNs.add(t.substring(0, t.length() - 2));
            } else if (t.indexOf(':') < 0) {
                newNs.add(t); // bare word = namespace
            } else {
                Identifier id = Identifier.tryParse(t);
                if (id != null) {
                    newIds.add(id);
                }
            }
        }
        ids = newIds;
        namespaces = newNs;
        tags = newTags;
        // A thread that reads the new raw value also sees the sets written before it, because raw
        // is volatile.
        raw = cfg; // publish last
    }
}
