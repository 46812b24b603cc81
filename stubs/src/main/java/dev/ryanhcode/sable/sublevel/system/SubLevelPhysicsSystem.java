// Stand-in for Sable: dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem, the physics of one
// level's sub-levels.
package dev.ryanhcode.sable.sublevel.system;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import java.util.ArrayList;
import java.util.List;

public class SubLevelPhysicsSystem {
    private final ServerLevel level;
    private final List<BlockPos> woken = new ArrayList<>();

    public SubLevelPhysicsSystem(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel getLevel() {
        return level;
    }

    /** Wakes sleeping bodies near the block. */
    public void wakeUpObjectsAt(int x, int y, int z) {
        woken.add(new BlockPos(x, y, z));
    }
}
