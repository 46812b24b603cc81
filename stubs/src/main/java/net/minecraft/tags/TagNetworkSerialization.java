// Stand-in for Minecraft: TagNetworkSerialization, tags as sent to clients.
package net.minecraft.tags;

import java.util.List;
import java.util.Map;
import net.minecraft.resources.Identifier;

public final class TagNetworkSerialization {
    private TagNetworkSerialization() {}

    /** Tag id -> element ids of one registry. */
    public record NetworkPayload(Map<Identifier, List<Identifier>> tags) {
        public static final NetworkPayload EMPTY = new NetworkPayload(Map.of());
    }
}
