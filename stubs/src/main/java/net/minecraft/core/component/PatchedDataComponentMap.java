// Stand-in for Minecraft: PatchedDataComponentMap, the components a stack changes from its prototype's
// (none in the stand-in).
package net.minecraft.core.component;

public final class PatchedDataComponentMap {
}
