// Stand-in for Sable: dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer, a server level's
// sub-levels.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServerSubLevelContainer extends SubLevelContainer {
    private final List<ServerSubLevel> subLevels = new CopyOnWriteArrayList<>();

    public List<ServerSubLevel> getAllSubLevels() {
        return subLevels;
    }

    public void add(ServerSubLevel subLevel) {
        subLevels.add(subLevel);
    }
}
