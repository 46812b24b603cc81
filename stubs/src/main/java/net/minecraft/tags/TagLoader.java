// Stand-in for Minecraft: TagLoader, reads data/<ns>/tags/<registry folder>/<name>.json into the registries'
// tags ({"replace": bool, "values": ["ns:id", "#ns:tag", {"id": ..., "required": false}]}).
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class TagLoader {
    private TagLoader() {}

    /** Loads the tags of every registry in {@code access}; returns the problems found (missing required entries). */
    public static List<String> loadTagsForExistingRegistries(ResourceManager resources, RegistryAccess access) {
        List<String> problems = new ArrayList<>();
        // Binds each tag during loading and returns only problem texts, unlike Minecraft's method,
        // which returns pending tags that are bound later.
        access.registries().forEach(entry -> problems.addAll(loadTags(resources, entry.value())));
        return problems;
    }

    private static <T> List<String> loadTags(ResourceManager resources, Registry<T> registry) {
        String folder = Registries.tagsDirPath(registry.key());
        Map<Identifier, List<JsonObject>> files = new LinkedHashMap<>();
        List<String> problems = new ArrayList<>();
        for (Map.Entry<Identifier, List<Resource>> e : resources.listResourceStacks(folder, id -> id.getPath().endsWith(".json")).entrySet()) {
            String path = e.getKey().getPath();
            Identifier tag = Identifier.fromNamespaceAndPath(e.getKey().getNamespace(), path.substring(folder.length() + 1, path.length() - 5));
            for (Resource r : e.getValue()) {
                try (Reader reader = r.openAsReader()) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    List<JsonObject> stack = files.computeIfAbsent(tag, k -> new ArrayList<>());
                    if (json.has("replace") && json.get("replace").getAsBoolean()) stack.clear();
                    stack.add(json);
                } catch (Exception ex) {
                    problems.add(e.getKey() + ": " + ex);
                }
            }
        }
        for (Identifier tag : files.keySet()) {
            List<Holder<T>> holders = new ArrayList<>();
            resolve(registry, files, tag, holders, new HashSet<>(), problems);
            // A tag with missing required entries is still bound with the entries that were found,
            // unlike Minecraft, which reports the tag and leaves it out.
            registry.bindTag(TagKey.create(registry.key(), tag), holders);
        }
        return problems;
    }

    private static <T> void resolve(Registry<T> registry, Map<Identifier, List<JsonObject>> files, Identifier tag,
                                    List<Holder<T>> out, Set<Identifier> visiting, List<String> problems) {
        if (!visiting.add(tag)) return;
        for (JsonObject json : files.getOrDefault(tag, List.of())) {
            for (JsonElement value : json.getAsJsonArray("values")) {
                String id = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                boolean required = !value.isJsonObject() || !value.getAsJsonObject().has("required")
                        || value.getAsJsonObject().get("required").getAsBoolean();
                if (id.startsWith("#")) {
                    Identifier ref = Identifier.parse(id.substring(1));
                    if (files.containsKey(ref)) resolve(registry, files, ref, out, visiting, problems);
                    else registry.get(TagKey.create(registry.key(), ref)).ifPresentOrElse(s -> s.forEach(h -> add(out, h)),
                            () -> { if (required) problems.add("Missing tag " + id + " in " + tag); });
                } else {
                    registry.get(Identifier.parse(id)).ifPresentOrElse(h -> add(out, h),
                            () -> { if (required) problems.add("Missing element " + id + " in tag " + tag); });
                }
            }
        }
    }

    private static <T> void add(List<Holder<T>> out, Holder<T> holder) {
        if (!out.contains(holder)) out.add(holder);
    }
}
