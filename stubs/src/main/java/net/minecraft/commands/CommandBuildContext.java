// Stand-in for Minecraft: net.minecraft.commands.CommandBuildContext, the registries commands are
// built against.
package net.minecraft.commands;

import net.minecraft.core.RegistryAccess;

public record CommandBuildContext(RegistryAccess registryAccess) {
}
