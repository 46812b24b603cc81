// Stand-in for Minecraft: RegistrySynchronization, registry entries as sent over the network.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

public final class RegistrySynchronization {
    private RegistrySynchronization() {}

    /** One sent entry: its id, and its data unless the receiver knows it already. */
    public record PackedRegistryEntry(Identifier id, Optional<Tag> data) {
    }
}
