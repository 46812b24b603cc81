// Stand-in for Minecraft: PalettedContainerRO, read-only view of a PalettedContainer.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

public interface PalettedContainerRO<T> {
    T get(int x, int y, int z);

    boolean maybeHas(Predicate<T> predicate);
}
