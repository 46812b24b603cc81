// Stand-in for Minecraft: ResourceManager, the files of the enabled packs.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;

public interface ResourceManager extends ResourceProvider {
    Set<String> getNamespaces();

    List<Resource> getResourceStack(Identifier id);

    Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter);

    Map<Identifier, List<Resource>> listResourceStacks(String folder, Predicate<Identifier> filter);

    Stream<PackResources> listPacks();
}
