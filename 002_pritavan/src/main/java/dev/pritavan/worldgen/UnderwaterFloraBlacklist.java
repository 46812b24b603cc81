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
 * Which biomes get <em>no</em> underwater vegetation.
 * <p>
 * Entries of the configured blacklist are comma-separated; each is one of:
 * <ul>
 *   <li>{@code minecraft:nether_wastes} — a specific biome, exact.
 *   <li>{@code minecraft:*} or {@code minecraft} — every biome in a namespace.
 *   <li>{@code #namespace:tag} — a biome tag; any biome carrying it.
 * </ul>
 * The parsed lists are cached against the raw string and re-parsed only when the config value changes.
 */
public final class UnderwaterFloraBlacklist {
    private UnderwaterFloraBlacklist() {
    }

    /**
     * Biome tag that opts a biome out of underwater flora without touching config.
     */
    public static final TagKey<Biome> NO_UNDERWATER_FLORA = TagKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("pritavan", "no_underwater_flora"));

    /**
     * Starts null so the first refresh always parses, even when the config is empty.
     */
    private static volatile String raw;
    private static volatile Set<Identifier> ids = Set.of();
    private static volatile Set<String> namespaces = Set.of();
    private static volatile List<TagKey<Biome>> tags = List.of();

    /**
     * True when this biome should get no underwater flora. Checks the bundled tag first, then the
     * config-side {@code tags}/{@code ids}/{@code namespaces} lists.
     */
    public static boolean isBlocked(Holder<Biome> biome) {
        if (biome.is(NO_UNDERWATER_FLORA)) return true;

        refresh();
        // Each list is read into a local once, so a concurrent refresh cannot swap it mid-loop.
        List<TagKey<Biome>> t = tags;
        for (int i = 0; i < t.size(); i++) if (biome.is(t.get(i))) return true;

        Set<Identifier> i = ids;
        Set<String> ns = namespaces;
        // With no id or namespace entries, the biome key is never unwrapped.
        if (i.isEmpty() && ns.isEmpty()) return false;
        // A holder without a registry key can only be blocked by a tag.
        ResourceKey<Biome> key = biome.unwrapKey().orElse(null);
        return key != null && (i.contains(key.identifier()) || ns.contains(key.identifier().getNamespace()));
    }

    /** Re-parses the config string only when it has changed since last call. */
    private static void refresh() {
        String cfg = Services.PLATFORM.underwaterFloraBiomeBlacklist();
        // A null config is treated as empty, which clears all lists.
        if (cfg == null) cfg = "";
        if (cfg.equals(raw)) return;
        Set<Identifier> newIds = new HashSet<>();
        Set<String> newNs = new HashSet<>();
        List<TagKey<Biome>> newTags = new ArrayList<>();

        // Example: "minecraft:*, #c:is_ocean, ,foo:bar" gives namespaces {minecraft}, tags
        // [c:is_ocean] and ids {foo:bar}. Blank parts are skipped.
        for (String part : cfg.split(",")) {
            String t = part.trim();
            if (t.isEmpty()) continue;
            if (t.startsWith("#")) {
                // A malformed tag id is dropped without error.
                Identifier tagId = Identifier.tryParse(t.substring(1));
                if (tagId != null) newTags.add(TagKey.create(Registries.BIOME, tagId));
            } else if (t.endsWith(":*")) {
                newNs.add(t.substring(0, t.length() - 2));
            } else if (t.indexOf(':') < 0) {
                newNs.add(t);
            } else {
                Identifier id = Identifier.tryParse(t);
                if (id != null) newIds.add(id);
            }
        }
        ids = newIds;
        namespaces = newNs;
        tags = newTags;
        // Written last, so a thread that finds raw matching skips re-parsing only after the new
        // lists are published.
        raw = cfg;
    }
}
