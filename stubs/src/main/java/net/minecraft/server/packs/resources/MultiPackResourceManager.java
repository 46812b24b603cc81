// Stand-in for Minecraft: MultiPackResourceManager, the files of several packs, later packs on top.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

/**
 * Unlike the game's manager, this stub never reads a pack's filter section in pack.mcmeta, so no
 * pack hides the files of the packs beneath it and every pack's files stay visible in lookups and
 * listings.
 */
public class MultiPackResourceManager implements ResourceManager {
    private final PackType type;
    private final List<PackResources> packs;

    public MultiPackResourceManager(PackType type, List<PackResources> packs) {
        this.type = type;
        this.packs = List.copyOf(packs);
    }

    @Override
    public Set<String> getNamespaces() {
        Set<String> out = new LinkedHashSet<>();
        for (PackResources p : packs) out.addAll(p.getNamespaces(type));
        return out;
    }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            IoSupplier<InputStream> s = packs.get(i).getResource(type, id);
            if (s != null) return Optional.of(new Resource(packs.get(i), s));
        }
        return Optional.empty();
    }

    @Override
    public List<Resource> getResourceStack(Identifier id) {
        List<Resource> out = new ArrayList<>();
        for (PackResources p : packs) {
            IoSupplier<InputStream> s = p.getResource(type, id);
            if (s != null) out.add(new Resource(p, s));
        }
        return out;
    }

    @Override
    public Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter) {
        Map<Identifier, Resource> out = new TreeMap<>();
        listResourceStacks(folder, filter).forEach((id, stack) -> out.put(id, stack.get(stack.size() - 1)));
        return out;
    }

    @Override
    public Map<Identifier, List<Resource>> listResourceStacks(String folder, Predicate<Identifier> filter) {
        Map<Identifier, List<Resource>> out = new TreeMap<>();
        for (PackResources p : packs) {
            for (String ns : p.getNamespaces(type)) {
                p.listResources(type, ns, folder, (id, s) -> {
                    if (filter.test(id)) out.computeIfAbsent(id, k -> new ArrayList<>()).add(new Resource(p, s));
                });
            }
        }
        return out;
    }

    @Override public Stream<PackResources> listPacks() { return packs.stream(); }
}
