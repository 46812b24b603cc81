package dev.pritavan.worldgen;

import dev.pritavan.platform.Services;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

/**
 * The biomes where underwater flora is not placed: the {@code no_underwater_flora} tag plus the
 * {@code underwaterFloraBiomeBlacklist} config. The config string is parsed again only when it changes.
 */
public final class UnderwaterFloraBlacklist {

    /** A biome tag for datapacks that blocks underwater flora, alongside the config list. */
    public static final TagKey<Biome> NO_UNDERWATER_FLORA = TagKey.create(Registries.BIOME,
            Identifier.fromNamespaceAndPath("pritavan", "no_underwater_flora"));

    /**
     * Null until the first refresh, so the first call always parses the config.
     */
    private static volatile String lastSpec;
    private static volatile Set<Identifier> blockedIds = Set.of();
    private static volatile Set<String> blockedNamespaces = Set.of();
    private static volatile List<TagKey<Biome>> blockedTags = List.of();

    private UnderwaterFloraBlacklist() {}

    public static boolean isBlocked(Holder<Biome> holder) {
        // The datapack tag is tested first, and no config parse is needed for a tagged biome.
        if (holder.is(NO_UNDERWATER_FLORA)) return true;
        refreshBlacklist();
        var tags = blockedTags;
        for (int i = 0, n = tags.size(); i < n; i++) {
            if (holder.is(tags.get(i))) return true;
        }
        var ids = blockedIds;
        var nss = blockedNamespaces;
        // Skips the key lookup when only tags, or nothing at all, are configured.
        if (ids.isEmpty() && nss.isEmpty()) return false;
        // A holder with no key is matched by tags only.
        var key = holder.unwrapKey().orElse(null);
        return key != null && (ids.contains(key.identifier()) || nss.contains(key.identifier().getNamespace()));
    }

    /**
     * Rebuild the match sets only when the config string changed. Comma-separated entries: "{@code #tag}" names a biome
     * tag, "{@code namespace:*}" and single words (no colon) name a whole namespace, and anything else is a full biome id.
     */
    private static void refreshBlacklist() {
        var spec = Services.PLATFORM.underwaterFloraBiomeBlacklist();
        if (spec == null) spec = "";
        // An unchanged string, including an empty one seen before, costs one string comparison.
        if (spec.equals(lastSpec)) return;
        var ids = new HashSet<Identifier>();
        var nss = new HashSet<String>();
        var tags = new ArrayList<TagKey<Biome>>();
        for (var raw : spec.split(",")) {
            var e = raw.trim();
            if (e.isEmpty()) continue;
            if (e.startsWith("#")) {
                // A biome tag.
                var tagId = Identifier.tryParse(e.substring(1));
                if (tagId != null) tags.add(TagKey.create(Registries.BIOME, tagId));
            } else if (e.endsWith(":*")) {
                // "foo:*" gives the namespace "foo". The namespace text is not checked.
                nss.add(e.substring(0, e.length() - 2));
            } else if (e.indexOf(':') < 0) {
                nss.add(e);
            } else {
                var id = Identifier.tryParse(e);
                if (id != null) ids.add(id);
            }
        }
        blockedIds = ids;
        blockedNamespaces = nss;
        blockedTags = tags;
        // Set last, after the three match sets, so a thread that sees this spec also sees the sets
        // built from it.
        lastSpec = spec;
    }
}
