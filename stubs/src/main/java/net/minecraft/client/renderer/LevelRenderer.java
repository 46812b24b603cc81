// Stand-in for Minecraft: net.minecraft.client.renderer.LevelRenderer, keeps track of which sections must be rebuilt (nothing is drawn).
package net.minecraft.client.renderer;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.SectionPos;

public class LevelRenderer {
    private final Set<Long> dirtySections = new LinkedHashSet<>();

    /** Marks one section for rebuilding. */
    public void setSectionDirty(int sectionX, int sectionY, int sectionZ) {
        dirtySections.add(SectionPos.asLong(sectionX, sectionY, sectionZ));
    }

    /** The sections marked since the last call, which the next frame would rebuild. */
    public Set<Long> takeDirtySections() {
        Set<Long> taken = new LinkedHashSet<>(dirtySections);
        dirtySections.clear();
        return taken;
    }

    /** Marks the section and the 26 around it. */
    public void setSectionDirtyWithNeighbors(int sectionX, int sectionY, int sectionZ) {
        setSectionRangeDirty(sectionX - 1, sectionY - 1, sectionZ - 1, sectionX + 1, sectionY + 1, sectionZ + 1);
    }

    public void setSectionRangeDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        for (int x = minX; x <= maxX; x++)
            for (int y = minY; y <= maxY; y++)
                for (int z = minZ; z <= maxZ; z++) setSectionDirty(x, y, z);
    }
}
