package dev.pritavan.worldgen;

import dev.pritavan.Constants;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.platform.Services;

import java.nio.file.Files;
import java.nio.file.Path;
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
 * The biomes where streams may not run: the {@code no_streams} tag plus the {@code streamBiomeBlacklist} config. The
 * config string is parsed again only when it changes.
 */
public final class StreamBiomeBlacklist {

    /** A biome tag for datapacks that blocks streams, alongside the config list. */
    public static final TagKey<Biome> NO_STREAMS = TagKey.create(Registries.BIOME,
            Identifier.fromNamespaceAndPath("pritavan", "no_streams"));

    /**
     * Starts null, and spec is never null once line 102 has run, so the first call to
     * refreshBlacklist always parses.
     */
    private static volatile String lastSpec;
    /**
     * Each set is replaced whole and never changed after it is published, so a reader holding a
     * reference sees one complete build.
     */
    private static volatile Set<Identifier> blockedIds = Set.of();
    private static volatile Set<String> blockedNamespaces = Set.of();
    private static volatile List<TagKey<Biome>> blockedTags = List.of();

    private StreamBiomeBlacklist() {}

    /** Small stamp of which blacklist rule this world's streams were planned with -- see {@link #usesNewRule}. */
    private static final String PIN_FILE = "blacklist.pin";
    private static final String PLANNING_MODE = "planning";
    private static final String CARVE_MODE = "carve";

    /**
     * Reads the world's blacklist pin in {@code planDir}, writing it the first time. Returns whether blacklisted biomes
     * stop streams at planning: a world that already has plan files ({@code r.*.srn}) when first pinned is stamped
     * {@code carve} and keeps cutting streams off at carve; any other world is stamped {@code planning}.
     */
    public static boolean usesNewRule(Path planDir) {
        boolean hadPlans = false;
        try {
            var pin = planDir.resolve(PIN_FILE);
            if (Files.isRegularFile(pin)) {
                // Only the exact word "planning" (after trimming) bars at planning; "carve", an
                // empty file or any other text means carve.
                return PLANNING_MODE.equals(Files.readString(pin).trim());
            }
            if (Files.isDirectory(planDir)) {
                try (var entries = Files.list(planDir)) {
                    // Only files named r.*.srn count, so an empty or missing directory is treated
                    // as a new world.
                    hadPlans = entries.anyMatch(p -> {
                        var name = p.getFileName().toString();
                        return name.startsWith("r.") && name.endsWith(".srn");
                    });
                }
            }
            Files.createDirectories(planDir);
            Files.writeString(pin, (hadPlans ? CARVE_MODE : PLANNING_MODE) + System.lineSeparator());
            if (hadPlans) Constants.LOG.info(
                    "Streams Reflowing: this world's streams were planned before blacklisted biomes stopped streams from starting, so"
                            + " it keeps cutting streams off at those biomes; new worlds use the new rule.");
        } catch (Exception e) {
            Constants.LOG.warn("Streams Reflowing: could not read or write the world's blacklist pin in {}", planDir, e);
        }
        // Also the result when reading or writing fails: hadPlans as far as it got decides this
        // run, and with no pin written the choice is made again on the next run.
        return !hadPlans;
    }

    /**
     * Whether blacklisted biomes cut streams off at carve: only for an engine whose plan does not bar them at planning.
     * A null engine never cuts at carve.
     */
    public static boolean cutsAtCarve(RiverEngine engine) {
        return engine != null && !engine.biomeBarAtPlanning();
    }

    public static boolean isBlocked(Holder<Biome> holder) {
        // The datapack tag is tested before the config is refreshed, so a tagged biome never needs
        // the config string.
        if (holder.is(NO_STREAMS)) return true;
        refreshBlacklist();
        var tags = blockedTags;
        for (int i = 0, n = tags.size(); i < n; i++) {
            if (holder.is(tags.get(i))) return true;
        }
        var ids = blockedIds;
        var nss = blockedNamespaces;
        // With no ids or namespaces configured, the key lookup below is skipped.
        if (ids.isEmpty() && nss.isEmpty()) return false;
        // A holder without a key can be matched only by tag.
        var key = holder.unwrapKey().orElse(null);
        return key != null && (ids.contains(key.identifier()) || nss.contains(key.identifier().getNamespace()));
    }

    /**
     * Rebuild the match sets only when the config string changed. Comma-separated entries: "{@code #tag}" names a biome
     * tag, "{@code namespace:*}" and single words (no colon) name a whole namespace, and anything else is a full biome id.
     */
    private static void refreshBlacklist() {
        var spec = Services.PLATFORM.streamBiomeBlacklist();
        if (spec == null) spec = "";
        if (spec.equals(lastSpec)) return;
        var ids = new HashSet<Identifier>();
        var nss = new HashSet<String>();
        var tags = new ArrayList<TagKey<Biome>>();
        // Example: "#minecraft:is_ocean, foo:*, bar, minecraft:plains" yields one tag, the
        // namespaces foo and bar, and the id minecraft:plains.
        for (var raw : spec.split(",")) {
            var e = raw.trim();
            if (e.isEmpty()) continue;
            if (e.startsWith("#")) {
                // A biome tag.
                var tagId = Identifier.tryParse(e.substring(1));
                // A tag entry that does not parse is dropped without a message.
                if (tagId != null) tags.add(TagKey.create(Registries.BIOME, tagId));
            } else if (e.endsWith(":*")) {
                nss.add(e.substring(0, e.length() - 2));
            } else if (e.indexOf(':') < 0) {
                // A single word names a whole namespace.
                nss.add(e);
            } else {
                // A full biome id.
                var id = Identifier.tryParse(e);
                if (id != null) ids.add(id);
            }
        }
        blockedIds = ids;
        blockedNamespaces = nss;
        blockedTags = tags;
        // Written after the three sets, so a thread that sees the new spec and skips the rebuild
        // also sees the sets built from it.
        lastSpec = spec;
    }
}
